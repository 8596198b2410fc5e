package handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.alnevo.btbut.MainHandlerService;
import com.alnevo.btbutfree.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import state.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class RemappedButtonsTest {
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
    private final List<String> wizard = new ArrayList<>();

    /** The commands sent to MainHandlerService since the last call, as "todo/caller". */
    private List<String> sent() {
        List<String> todos = new ArrayList<>();
        // Only starts aimed at MainHandlerService count; the rest are popped and dropped. A
        // missing caller shows as "null".
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (MainHandlerService.class.getName().equals(i.getComponent().getClassName()))
                todos.add(i.getStringExtra("todo") + "/" + i.getStringExtra("caller"));
        return todos;
    }

    /** Dials a number as the phone does: the ordered broadcast, then what is left to call ("stopped": none). */
    private String dial(String number) {
        // An array so the anonymous receiver can write the result.
        String[] result = {"stopped"};
        BroadcastReceiver dialer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs only if no higher-priority receiver aborted the broadcast; otherwise
                // "stopped" is kept.
                result[0] = getResultData();
            }
        };
        app.registerReceiver(dialer, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL)); // below the handler's priority
        // The initial result data is the dialled number, which receivers may replace.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, null, null, Activity.RESULT_OK, number, null);
        ShadowLooper.idleMainLooper();
        // Unregistered each time, so repeated dials don't stack receivers.
        app.unregisterReceiver(dialer);
        return result[0];
    }

    @Test
    public void aRedialOfTheDummyIsStoppedAndRunsTheRedialCommand() {
        app.setButtonRemapping(true);
        prefs.edit().putString("RedialRemap", "say_time_tts").commit();
        // The call_log_entry number is the dummy redial, and the handler aborts its broadcast.
        assertEquals("stopped", dial(app.getString(R.string.call_log_entry)));
        // one start at once (the wake lock; Robolectric keeps the Intent that the handler reuses), one after the wait
        assertEquals(1, sent().size());
        // Three seconds on, the delayed command runs with caller CallHandler.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(List.of("say_time_tts/CallHandler"), sent());

        // An ordinary number passes through unchanged and starts nothing, which is why the count
        // below is exactly two.
        assertEquals("5551234", dial("5551234"));
        prefs.edit().putBoolean("RedialRemapCompat", true).commit();
        // In compat mode the compat dummy is not aborted; its number is replaced with a single
        // space, and the same two starts follow.
        assertEquals(" ", dial(app.getString(R.string.call_log_entry_compat)));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, sent().size());

        // With remapping off, the compat dummy passes unchanged and nothing is sent.
        app.setButtonRemapping(false);
        assertEquals(app.getString(R.string.call_log_entry_compat), dial(app.getString(R.string.call_log_entry_compat)));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void nothingIsSentWhileAnAdShowsAndTheVoiceDialRunsItsDefaultWithoutRemapping() {
        app.setButtonRemapping(true);
        prefs.edit().putString("VoiceDialerRemap", "start_voice_assi").commit();
        ServiceController<MainHandlerService> service = Robolectric.buildService(MainHandlerService.class).create();
        // showing_ad marks an ad on screen. While it is set, neither the dummy redial nor the
        // voice dial sends a command.
        service.withIntent(new Intent().putExtra("todo", "showing_ad")).startCommand(0, 1);
        sent();
        dial(app.getString(R.string.call_log_entry));
        Robolectric.buildActivity(VoiceCommandActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(sent().isEmpty());
        service.withIntent(new Intent().putExtra("todo", "done_showing_ad")).startCommand(0, 1);
        sent();

        // With remapping off, the voice dial starts start_voice_assi whatever VoiceDialerRemap
        // holds, and it sets initVoiceCommand.
        app.setButtonRemapping(false);
        prefs.edit().putString("VoiceDialerRemap", "say_time_tts").commit();
        Robolectric.buildActivity(VoiceCommandActivity.class).setup();
        assertEquals(List.of("start_voice_assi/VoiceCommand"), sent());
        assertTrue(prefs.getBoolean("initVoiceCommand", false));
    }

    @Test
    public void theRemappedVoiceDialWaitsForTheHeadsetsAudio() {
        app.setButtonRemapping(true);
        prefs.edit().putString("VoiceDialerRemap", "say_time_tts").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A headset proxy with the device connected, handed out by the adapter for the HEADSET
        // profile.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        // SCO must be available off call for the activity to open voice recognition on the
        // headset.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);

        Activity activity = Robolectric.buildActivity(VoiceCommandActivity.class).setup().get();
        assertTrue(headset.isAudioConnected(device)); // voice recognition opened the SCO link
        assertEquals(List.of("say_time_tts/VoiceCommand"), sent());
        // The activity sends its command and finishes at once, without waiting for the audio.
        assertTrue(activity.isFinishing());

        // When the headset audio disconnects, the profile proxy is closed and no further command
        // is sent.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void volumeKeysStepTheMenuOrReportToTheWizardAndTheVolumeIsPutBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting level 7; each volume() step moves away from it, and the level is checked back
        // at 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wizard.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("welcomeInitData"));
        VolumeButtonObserver observer = VolumeButtonObserver.getInstance();
        observer.unregister(); // the one instance may still be registered with an earlier test's context
        try {
            // Mode 0 turns a rise into prev_sbh and a fall into next_sbh.
            observer.setContextMode(app, 0);
            observer.register();
            volume(audio, 8);
            assertEquals(List.of("prev_sbh/null"), sent());
            volume(audio, 6);
            assertEquals(List.of("next_sbh/null"), sent());

            // Mode 1 sends volup and voldn to the wizard's local broadcast instead.
            observer.setContextMode(app, 1);
            volume(audio, 8);
            volume(audio, 5);
            assertEquals(List.of("volup", "voldn"), wizard);
            assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        } finally {
            observer.unregister();
        }
    }

    /** A volume key as the system handles it: the stream's level changes and its setting is written. */
    private void volume(AudioManager audio, int level) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        // Notifies observers of the Bluetooth A2DP music volume setting, as a real level change
        // would.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_bt_a2dp"), null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mediaKeyBroadcastsBecomeMenuCommands() {
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT};
        for (int key : keys) {
            // Each key is sent down then up, yet one command appears per key, so one half is
            // ignored.
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
            ShadowLooper.idleMainLooper();
        }
        // Play and pause both become choose_sbh, while previous and next become prev_sbh and
        // next_sbh; the latest toast reads play.
        assertEquals(List.of("choose_sbh/null", "choose_sbh/null", "prev_sbh/null", "next_sbh/null"), sent());
        assertEquals("play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenLetsGoOfTheCallsWakeLockAfterThreeSeconds() throws InterruptedException {
        app.setButtonRemapping(true);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Non-interactive screen at the start, as during a call with the screen off.
        shadowOf(power).setIsInteractive(false);
        ServiceController<MainHandlerService> service = Robolectric.buildService(MainHandlerService.class).create();
        // reg_rec and unreg_rec bracket the period in which screen broadcasts reach the service.
        run(service, "reg_rec");
        run(service, "acquire_wakelock");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        screen(service, Intent.ACTION_SCREEN_ON);
        assertTrue(lock.isHeld()); // too soon after the call
        Thread.sleep(3100); // the guard reads the wall clock
        screen(service, Intent.ACTION_USER_PRESENT);
        // Past three seconds, the same release command frees the lock.
        assertFalse(lock.isHeld());

        run(service, "unreg_rec");
        // After unreg_rec, a screen broadcast starts no command.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(sent().isEmpty());
    }

    private void run(ServiceController<MainHandlerService> service, String todo) {
        service.withIntent(new Intent().putExtra("todo", todo)).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Drops whatever the command started, so later sent() calls see only new starts.
        sent();
    }

    /** A screen broadcast as the system sends it; the service runs what the receiver asks for. */
    private void screen(ServiceController<MainHandlerService> service, String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        List<String> todos = sent();
        // Every screen broadcast asks for release_wakelock from CallHandler. screen() then runs
        // that command, and whether it frees the lock depends on how long ago the lock was taken.
        assertEquals(List.of("release_wakelock/CallHandler"), todos);
        run(service, "release_wakelock");
    }
}
