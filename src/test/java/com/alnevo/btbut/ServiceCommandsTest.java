package com.alnevo.btbut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.alnevo.btbutfree.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import handlers.MediaButtonReceiver;
import state.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {
    private static final String PLAYER = "org.example.player";
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Each run() call reuses this one service object, so state a command sets, such as test mode,
     * carries over to the next command.
     */
    private ServiceController<MainHandlerService> service;

    @Before
    public void setUp() {
        // Robolectric hands a key meant for another package to this app's own receiver too
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers()))
            if (w.broadcastReceiver instanceof MediaButtonReceiver)
                app.unregisterReceiver(w.broadcastReceiver);
        // Only onCreate runs here; onStartCommand waits for run().
        service = Robolectric.buildService(MainHandlerService.class).create();
    }

    private void run(String todo) {
        run(new Intent().putExtra("todo", todo));
    }

    private void run(Intent command) {
        // Flags 0 and start id 1 on every call.
        service.withIntent(command).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The media keys sent since the last call, one "package:keycode" a release. */
    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts holding a KeyEvent count, and only their ACTION_UP half, so each
            // press appears once.
            KeyEvent key = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (key != null && key.getAction() == KeyEvent.ACTION_UP)
                keys.add(i.getPackage() + ":" + key.getKeyCode());
        }
        // Clearing here is why every call returns only keys sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return keys;
    }

    /** All the service's own engine spoke, once it is initialised as the host's would be. */
    private List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Initialisation success is reported once; ttsReady shows whether it already happened, so
        // later calls skip it.
        if (!service.get().ttsReady)
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The list keeps every phrase since the engine was made, so callers index it from the
        // start.
        return shadowOf(tts).getSpokenTextList();
    }

    @Test
    public void playPauseSendsTheKeyToTheChosenPlayer() {
        prefs.edit().putString("AppToControl", PLAYER).commit();
        // 85 is KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE. With ToggleDisable set, play_pause alternates
        // KEYCODE_MEDIA_PLAY (126) and KEYCODE_MEDIA_PAUSE (127), and play sends 126.
        run("play_pause");
        assertEquals(List.of(PLAYER + ":85"), keys());
        prefs.edit().putBoolean("ToggleDisable", true).commit();
        run("play_pause");
        run("play_pause");
        run("play");
        assertEquals(List.of(PLAYER + ":126", PLAYER + ":127", PLAYER + ":126"), keys());

        // The "system" target sends an untargeted broadcast. An empty target sends nothing and
        // shows the choose_player toast.
        prefs.edit().putString("AppToControl", "system").putBoolean("ToggleDisable", false).commit();
        run("play_pause");
        assertEquals(List.of("null:85"), keys());
        prefs.edit().putString("AppToControl", "").commit();
        run("play");
        assertEquals(app.getString(R.string.choose_player), ShadowToast.getTextOfLatestToast());
        assertTrue(keys().isEmpty());
    }

    @Test
    public void startAppOpensThePlayerBeforeTheKey() {
        prefs.edit().putString("AppToControl", PLAYER).putBoolean("StartApp", true).commit();
        // StartApp is on but the player is not installed, so no key is sent and player_not_found
        // is toasted.
        run("play_pause");
        assertEquals(app.getString(R.string.player_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(keys().isEmpty());

        // Installs the player with a launcher activity so its launch intent resolves; the service
        // then starts that activity and still sends the key.
        PackageInfo player = new PackageInfo();
        player.packageName = PLAYER;
        ComponentName main = new ComponentName(PLAYER, PLAYER + ".Main");
        shadowOf(app.getPackageManager()).installPackage(player);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        run("play_pause");
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(List.of(PLAYER + ":85"), keys());
    }

    @Test
    public void skipKeysSpeakTheTimeUnlessMusicPlays() {
        prefs.edit().putString("AppToControl", PLAYER).commit();
        // While no music plays, rewind sends no key and speaks the time instead.
        run("rewind");
        assertTrue(keys().isEmpty());
        assertTrue(spoken().get(0).startsWith("It's "));
        // Once music is active, both skip keys go to the player as KEYCODE_MEDIA_PREVIOUS (88) and
        // KEYCODE_MEDIA_NEXT (87), and nothing more is spoken.
        shadowOf(audio).setIsMusicActive(true);
        run("rewind");
        run("fast_forward");
        assertEquals(List.of(PLAYER + ":88", PLAYER + ":87"), keys());
        assertEquals(1, spoken().size());
    }

    @Test
    public void theTimeIsSpokenInTwelveAndTwentyFourHourForm() {
        // The default zone is global state, so the finally block puts it back even when the
        // assertion fails.
        TimeZone zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // a zone where it is now half past midnight
        int minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE) - 30;
        TimeZone.setDefault(new SimpleTimeZone(-minutes * 60000, "test"));
        try {
            run("say_time_tts");
            // Initialises the engine; the later call returns both phrases, at index 0 and index 1.
            spoken();
            prefs.edit().putBoolean("t24Format", true).commit();
            run("say_time_tts");
            List<String> said = spoken();
            // The minute may roll to 31 between setting the zone and speaking, so both are
            // accepted. The 12-hour form reads "12 3x A M" and the 24-hour form "0 3x".
            assertTrue(said.toString(), said.get(0).matches("It's 12 3[01] A M\\.") && said.get(1).matches("It's 0 3[01]\\."));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void speakTtsAndTheStartupNoticeUseTheServicesOwnEngine() {
        // speak_tts speaks the tospeak extra as given.
        run(new Intent().putExtra("todo", "speak_tts").putExtra("tospeak", "Hello"));
        spoken();
        // With remapping off, tts_startup says nothing. With it on, it says remap_active, so
        // exactly two phrases are recorded.
        run("tts_startup");
        app.setButtonRemapping(true);
        run("tts_startup");
        assertEquals(List.of("Hello", app.getString(R.string.remap_active)), spoken());
    }

    @Test
    public void theVoiceAssistantIsTheOneChosenForTheRemappingState() {
        // With no assistant preference set, only the voice_assi toast appears and no activity
        // starts.
        run("start_voice_assi");
        assertEquals(app.getString(R.string.voice_assi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The compat value opens a fixed voice-search activity by its class name.
        prefs.edit().putString("DefaultSpeechRec", "compat").commit();
        run("start_voice_assi");
        assertEquals("com.google.android.googlequicksearchbox.VoiceSearchActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With remapping on, RemapSpeechRec is read instead, and a VOICE_COMMAND intent is aimed
        // at that package.
        app.setButtonRemapping(true);
        prefs.edit().putString("RemapSpeechRec", "org.example.assistant").commit();
        run("start_voice_assi");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.VOICE_COMMAND", started.getAction());
        assertEquals("org.example.assistant", started.getPackage());
    }

    @Test
    public void taskerTasksRunOnlyWhenTaskerLetsThem() {
        // Without the task app's package installed, the tasker_is_notinst toast shows.
        run("exe_tasker_task1");
        assertEquals(app.getString(R.string.tasker_is_notinst), ShadowToast.getTextOfLatestToast());
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = "net.dinglisch.android.taskerm";
        shadowOf(app.getPackageManager()).installPackage(tasker);
        run("exe_tasker_task1");
        // Installed, but without the run-tasks permission: the service toasts ext_access and opens
        // that app's preferences.
        assertEquals(app.getString(R.string.ext_access), ShadowToast.getTextOfLatestToast());
        assertEquals("net.dinglisch.android.tasker.ACTION_OPEN_PREFS", shadowOf(app).getNextStartedActivity().getAction());

        // Once permission is granted, task 2 becomes an ACTION_TASK broadcast carrying the
        // TaskerTask2 name.
        shadowOf(app).grantPermissions("net.dinglisch.android.tasker.PERMISSION_RUN_TASKS");
        prefs.edit().putString("TaskerTask2", "Lights").commit();
        run("exe_tasker_task2");
        Intent task = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("net.dinglisch.android.tasker.ACTION_TASK", task.getAction());
        assertEquals("Lights", task.getStringExtra("task_name"));

        // With the app disabled, the tasker_is_dis toast shows instead.
        app.getPackageManager().setApplicationEnabledSetting(tasker.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        run("exe_tasker_task2");
        assertEquals(app.getString(R.string.tasker_is_dis), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioFocusIsTakenAndGivenBack() {
        run("request_audiofocus");
        // Focus is requested as transient with ducking allowed, and it is abandoned with the
        // service itself as the listener.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        run("remove_audiofocus");
        assertEquals(service.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void testModeHandsTheHeadsetKeysToTheWizard() {
        List<String> wizard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wizard.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("welcomeInitData"));
        // In test mode, session keys reach the wizard's local broadcast as play and next. After
        // disable_test_mode, the third press adds nothing.
        run("enable_test_mode");
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        run("disable_test_mode");
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(List.of("play", "next"), wizard);

        // After reg_mb_rec a press starts choose_sbh; after unreg_mb_rec a press starts nothing.
        run("reg_mb_rec");
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("choose_sbh", shadowOf(app).getNextStartedService().getStringExtra("todo"));
        run("unreg_mb_rec");
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A headset key as the system hands it to the service's media session. */
    private void press(int keyCode) {
        // getNextStartedService pops, so the empty loop throws away starts left by earlier
        // commands.
        while (shadowOf(app).getNextStartedService() != null) { } // the commands' own starts
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // mCbStub is the session's binder callback. Calling onMediaButtonFromController on it
        // delivers the key from package "system", pid 0 and uid 0.
        Object binder = ReflectionHelpers.getField(service.get().mediaSession, "mCbStub");
        ReflectionHelpers.callInstanceMethod(binder, "onMediaButtonFromController", ClassParameter.from(String.class, "system"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, button));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stopEndsTheService() {
        // stop makes the service end itself.
        run("stop");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
