/*
 * Does all its work in the constructor: it starts the speech service in the free flavor, may turn
 * remapping on when a headset newly connects, asks MainHandlerService once per remapping stretch
 * to register its screen receiver, then posts or cancels the ongoing notification. The static
 * flags wasConnected and screenReceiverRequested carry memory from one instance to the next, so an
 * instance should be made only after GlobalState holds the new connection and remapping state.
 */
package com.alnevo.btbut;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alnevo.btbutfree.BuildConfig;
import com.alnevo.btbutfree.R;

import state.GlobalState;
import tts.TTSService;

/**
 * Made anew after every connection or remapping change. Brings the app's services and its
 * ongoing notification in step with the state stored in GlobalState.
 */
public class BtServiceController {
    /**
     * One fixed id, so each notify replaces the previous notification and cancel removes that same
     * one.
     */
    static final int NOTIFICATION_ID = 1;

    /**
     * Whether any headset was connected when a controller last ran; a change to true is a new
     * connection.
     */
    private static boolean wasConnected = false;

    /**
     * Whether MainHandlerService was asked to register its screen receiver since remapping went on.
     */
    private static boolean screenReceiverRequested = false;

    public BtServiceController(Context context) {
        GlobalState state = (GlobalState) context.getApplicationContext();
        SharedPreferences prefs = state.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        // Any of the three links counts, and the notification stays up while at least one of them
        // is connected.
        boolean connected = state.isA2DPConnected() || state.isHeadsetConnected() || state.isWiredConnected();

        // Only the sbh2 flavor has MainHandlerService start the speech service.
        if ("free".equals(BuildConfig.FLAVOR)) {
            context.startService(new Intent(context, TTSService.class));
        }

        // A purchaser's option: remapping goes on as a headset connects.
        if (connected && !wasConnected && !state.isButtonRemapping() && state.isPurchDone()
                && prefs.getBoolean("AutoEnableRemapping", false)) {
            // Fires only on the edge from unconnected to connected, so a user who turns remapping
            // off while still connected keeps it off for later instances.
            state.setButtonRemapping(true);
        }
        // Stored only after the check above; storing it earlier would make every connection look
        // old and the auto-enable would never fire.
        wasConnected = connected;

        // The request goes out once per stretch of remapping; the else branch re-arms it when
        // remapping goes off, so turning remapping on again sends reg_rec again.
        if (state.isButtonRemapping() && !screenReceiverRequested) {
            screenReceiverRequested = true;
            context.startService(new Intent(context, MainHandlerService.class).putExtra("todo", "reg_rec"));
        } else if (!state.isButtonRemapping()) {
            screenReceiverRequested = false;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only purchasers can hide the notification; for others ShowNotification is never read,
        // and the notification shows whenever a device is connected.
        if (!connected || (state.isPurchDone() && !prefs.getBoolean("ShowNotification", true))) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Android O and later need a channel id on the builder; older versions use the constructor
        // without one.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "sbh_notification_channel")
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(context.getString(state.isButtonRemapping() ? R.string.slide_rem_enb : R.string.slide_rem_dis))
                .setContentText(playerLabel(context, state.getAppToControl()))
                .setOngoing(true)
                .setContentIntent(remapToggle(context, "toggle_remap", 0))
                .addAction(0, context.getString(R.string.choose_player_control), remapToggle(context, "change_player", 1));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private static PendingIntent remapToggle(Context context, String todo, int requestCode) {
        Intent intent = new Intent(context, RemapToggleActivity.class).putExtra("DO", todo);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the fixed headset-click string for "system", otherwise the installed app's label,
     * and the package name itself when no such app is installed.
     */
    private static String playerLabel(Context context, String appToControl) {
        if ("system".equals(appToControl)) {
            return context.getString(R.string.sim_headset_click);
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(appToControl, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return appToControl;
        }
    }
}
