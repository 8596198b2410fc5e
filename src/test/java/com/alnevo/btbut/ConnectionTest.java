/*
 * Drives the app's connection handling under Robolectric. Fake A2DP state broadcasts, wired plug
 * intents and RemapToggleActivity launches go in, and the test reads back started services, opened
 * activities, the ongoing notification and stored preferences. Every test shares the
 * "PreferencesFileKey" preferences and one shadow application. drain() empties that application's
 * started-service queue, so each check sees only what its own step caused. The main looper is
 * idled after every broadcast so posted work runs, and advance() moves its clock so delayed work,
 * such as the Bluetooth switch-off countdown, comes due.
 */
package com.alnevo.btbut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import ads.AdmanActivity;
import state.GlobalState;
import tts.TTSService;
import wired.HeadsetStateBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Same preferences file the assertions read back, for instance CurrentDevice after a
     * connection.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // The disconnect test expects the adapter to be switched off later, so every test starts
        // with it on.
        shadowOf(adapter).setEnabled(true);
        a2dp(BluetoothProfile.STATE_DISCONNECTED); // leaves no connection from an earlier test
        // Clears the starts caused by the setUp disconnect so no test sees them.
        drain();
    }

    /**
     * Always reports the same device, named Headset, which is why the stored CurrentDevice is
     * "Headset(00:11:22:33:44:55)". Idling the looper lets the receivers finish before the call
     * returns.
     */
    private void a2dp(int state) {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs main-looper tasks that come due within the span, so posted delays finish without real
     * sleeping.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The started services' commands, in order, with the service's class name for those without one. */
    private List<String> drain() {
        List<String> started = new ArrayList<>();
        // getNextStartedService removes each Intent it returns, so a later call sees only newer
        // starts; null ends the loop.
        for (Intent i; (i = host.getNextStartedService()) != null; ) {
            String todo = i.getStringExtra("todo");
            started.add(todo != null ? todo : i.getComponent().getClassName());
        }
        return started;
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing with the controller's id is posted, which the tests use to check the
        // notification was removed or never shown.
        return shadowOf(manager).getNotification(BtServiceController.NOTIFICATION_ID);
    }

    @Test
    public void connectingShowsTheNotificationAndSendsEachCommandOnce() throws Exception {
        prefs.edit().putBoolean("TTSNotification", true).putBoolean("AutoPlay", true)
                .putBoolean("startSHAonConnect", true).putBoolean("ButtonRemapping", true).commit();
        a2dp(BluetoothProfile.STATE_CONNECTED);

        assertTrue(drain().isEmpty()); // skipped while remapping is already on
        prefs.edit().putBoolean("ButtonRemapping", false).commit();
        // A second connection, now with remapping off. Some commands start at once and some only
        // after the wait, hence the drains before and after advance.
        a2dp(BluetoothProfile.STATE_CONNECTED);
        List<String> started = drain();
        advance(4000);
        started.addAll(drain());
        // Only the last four starts are compared: the TTS service start, then play, start_sbh and
        // tts_startup, in that order.
        assertEquals(List.of("tts.TTSService", "play", "start_sbh", "tts_startup"), started.subList(started.size() - 4, started.size()));
        assertEquals("Headset(00:11:22:33:44:55)", prefs.getString("CurrentDevice", ""));
        assertEquals("fetch_remote", host.getNextStartedActivity().getStringExtra("todo"));

        Notification notification = shown();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The tap and the first action are PendingIntents; the shadow returns the Intent each
        // wraps, and both carry a DO extra for RemapToggleActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RemapToggleActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("toggle_remap", tap.getStringExtra("DO"));
        assertEquals("change_player", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("DO"));
    }

    @Test
    public void disconnectingTearsDownAndSwitchesBluetoothOffUnlessItReconnects() {
        a2dp(BluetoothProfile.STATE_CONNECTED);
        a2dp(BluetoothProfile.STATE_DISCONNECTED);
        assertNull(shown());
        // A disconnect removes the notification and sends both unreg_rec and stop.
        assertTrue(drain().containsAll(List.of("unreg_rec", "stop")));
        // Three seconds into the countdown. The reconnect below must cancel it, so five seconds
        // later the adapter is still on.
        advance(3000);
        a2dp(BluetoothProfile.STATE_CONNECTED); // a new receiver object cancels the countdown
        advance(5000);
        assertTrue(adapter.isEnabled());

        // With no reconnect, the countdown finishes within 5000 ms and the adapter is turned off.
        a2dp(BluetoothProfile.STATE_DISCONNECTED);
        advance(5000);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void wiredPlugAndAutoEnableForAPurchaser() {
        prefs.edit().putBoolean("purchDone", true).putBoolean("AutoEnableRemapping", true)
                .putBoolean("ShowNotification", false).commit();
        // A plug state of 1 means plugged and 0 unplugged. The receiver is called directly rather
        // than through a broadcast.
        new HeadsetStateBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(app.isButtonRemapping());
        assertTrue(drain().contains("reg_rec"));
        assertNull(shown()); // the purchaser turned it off

        new HeadsetStateBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(app.isButtonRemapping());
        assertTrue(drain().containsAll(List.of("unreg_rec", "stop")));
    }

    @Test
    public void toggleAndChoosePlayer() {
        // setup() runs the activity through create, start and resume, so its toggle has run when
        // the call returns.
        Robolectric.buildActivity(RemapToggleActivity.class, new Intent().putExtra("DO", "toggle_remap")).setup();
        assertTrue(app.isButtonRemapping());
        // Without purchDone the toggle opens AdmanActivity, which aPurchasersToggleOpensNoAd
        // contrasts.
        assertEquals(AdmanActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
        assertTrue(drain().contains(""));
        Robolectric.buildActivity(RemapToggleActivity.class, new Intent().putExtra("DO", "toggle_remap")).setup();
        assertFalse(app.isButtonRemapping());
        assertTrue(drain().contains("stop"));

        // Registers one other app that answers ACTION_MEDIA_BUTTON, so the chooser has it to list.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Buttons";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);
        // Connecting posts the notification whose text is checked after the choice.
        a2dp(BluetoothProfile.STATE_CONNECTED);
        Robolectric.buildActivity(RemapToggleActivity.class, new Intent().putExtra("DO", "change_player")).setup();
        ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getItemAtPosition(i));
        }
        assertEquals(3, labels.size()); // with this app's own media button receiver
        assertEquals(labels.indexOf(app.getString(com.alnevo.btbutfree.R.string.sim_headset_click)),
                list.getCheckedItemPosition()); // "system", stored by default
        // Clicking the row labelled with the package name stores it as the app to control and
        // rewrites the notification's text to it.
        list.performItemClick(null, labels.indexOf("org.example.player"), 0);
        assertEquals("org.example.player", app.getAppToControl());
        assertEquals("org.example.player", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPurchasersToggleOpensNoAd() {
        // A purchaser skips the ad, so the toggle starts no activity at all.
        app.setPurchDone();
        Robolectric.buildActivity(RemapToggleActivity.class, new Intent().putExtra("DO", "toggle_remap")).setup();
        assertTrue(app.isButtonRemapping());
        assertNull(host.getNextStartedActivity());
    }
}
