package com.alnevo.btbut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;

import com.alnevo.btbutfree.R;

import java.util.List;

import pelmeto.NLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import state.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class BtButActivityTest {
    /**
     * These are the three call-log permissions the redial flow requests together. The test
     * compares them in exactly this order.
     */
    private static final String[] CALL_PERMS = {Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS};
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app uses, so keys written here reach the activity and
     * keys it writes can be asserted.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("PreferencesFileKey", 0);

    private BtButActivity start(String todo) {
        return Robolectric.buildActivity(BtButActivity.class,
                new Intent(app, BtButActivity.class).putExtra("todo", todo)).setup().get();
    }

    /** Checks the shown dialog's message and presses its OK button. */
    private void ok(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the button's handler, and anything it posts, run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowContentResolver resolver() {
        return shadowOf(app.getContentResolver());
    }

    @Test
    public void infoShowsTheInstructionsUntilOk() {
        BtButActivity activity = start("info");
        ok(R.string.config_instr);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedRedialPermissionsTurnRedialOnAndAddTheDummy() {
        app.setButtonRemapping(true);
        BtButActivity activity = start("set_redial_remapping_perm");
        ok(R.string.inform_user_redial_remap);
        // After the explanation, the activity requests the permissions with code 185 and stays
        // open until the result arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(185, request.requestCode);
        assertEquals(List.of(CALL_PERMS), List.of(request.requestedPermissions));
        assertFalse(activity.isFinishing());

        // The permissions are granted on the application before the result is delivered, as the
        // system would have done.
        shadowOf(app).grantPermissions(CALL_PERMS);
        activity.onRequestPermissionsResult(185, CALL_PERMS, new int[]{0, 0, 0});
        assertTrue(prefs.getBoolean("enableRedialRemap", false));
        // On grant, a dummy call-log row is inserted whose number is the call_log_entry string.
        ShadowContentResolver.InsertStatement insert = resolver().getInsertStatements().get(0);
        assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
        assertEquals(app.getString(R.string.call_log_entry), insert.getContentValues().getAsString(CallLog.Calls.NUMBER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedRedialPermissionsLeaveRedialOff() {
        BtButActivity activity = start("set_redial_remapping_perm");
        ok(R.string.inform_user_redial_remap);
        // Each -1 equals PackageManager.PERMISSION_DENIED. Nothing is stored or inserted, and the
        // activity still finishes.
        activity.onRequestPermissionsResult(185, CALL_PERMS, new int[]{-1, -1, -1});
        assertFalse(prefs.getBoolean("enableRedialRemap", false));
        assertTrue(resolver().getInsertStatements().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetDummyMovesTheEntryToTheCompatNumber() {
        shadowOf(app).grantPermissions(CALL_PERMS);
        // With RedialRemapCompat set, reset_dummy re-creates the dummy under the
        // call_log_entry_compat number.
        prefs.edit().putBoolean("RedialRemapCompat", true).commit();
        assertTrue(start("reset_dummy").isFinishing());
        // The second of the two deletes removes rows whose number equals call_log_entry, quoted as
        // a SQL literal; the single insert then uses the compat number.
        assertEquals(2, resolver().getDeleteStatements().size());
        assertEquals("number='" + app.getString(R.string.call_log_entry) + "'",
                resolver().getDeleteStatements().get(1).getWhere());
        assertEquals(app.getString(R.string.call_log_entry_compat),
                resolver().getInsertStatements().get(0).getContentValues().getAsString(CallLog.Calls.NUMBER));
    }

    @Test
    public void dummyWithoutCallLogPermissionOnlyTellsTheUser() {
        // Redial is on but no call-log permission is granted. set_dummy gives the read-permission
        // toast and remove_dummy the write-permission toast, and neither touches the call log.
        prefs.edit().putBoolean("enableRedialRemap", true).commit();
        start("set_dummy");
        assertEquals(app.getString(R.string.perm_read_call_log_not_granted), ShadowToast.getTextOfLatestToast());
        start("remove_dummy");
        assertEquals(app.getString(R.string.perm_write_call_log_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(resolver().getStatements().isEmpty());
    }

    @Test
    public void notificationAccessOpensItsSettings() {
        BtButActivity activity = start("set_notification_read_perm");
        ok(R.string.notification_need_set_permission);
        // OK on the explanation opens the notification listener settings screen and finishes the
        // activity.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        assertTrue(start("set_notification_read_perm").isFinishing());
    }

    @Test
    public void taskerTaskIsChosenAndStoredForEachStatus() {
        start("tasker1");
        // Without the task app's package installed, tasker1 only reports that the app is not
        // installed.
        assertEquals(app.getString(R.string.tasker_is_notinst), ShadowToast.getTextOfLatestToast());

        PackageInfo tasker = new PackageInfo();
        tasker.packageName = "net.dinglisch.android.taskerm";
        shadowOf(app.getPackageManager()).installPackage(tasker);
        start("tasker2");
        // Installed but without the run-tasks permission, tasker2 gives the ext_access toast
        // instead of opening a chooser.
        assertEquals(app.getString(R.string.ext_access), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions("net.dinglisch.android.tasker.PERMISSION_RUN_TASKS");
        BtButActivity activity = start("tasker2");
        // With the permission granted, a task chooser is opened for a result with code 82. The
        // chosen task name comes back as the result's data URI.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(82, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("Backup")));
        assertEquals("Backup", app.getTaskerTask2());
        // The confirmation is task2_set_to, a space, the task name and a full stop.
        assertEquals(app.getString(R.string.task2_set_to) + " Backup.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Disabling the installed package gives the tasker_is_dis toast instead of the
        // not-installed one.
        app.getPackageManager().setApplicationEnabledSetting(tasker.packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        start("tasker1");
        assertEquals(app.getString(R.string.tasker_is_dis), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeShareAndVoiceSearchOpenTheirScreens() {
        assertTrue(start("get_full").isFinishing());
        // get_full opens the store page for com.alnevo.btbut through a market URI and finishes the
        // activity.
        assertEquals(Uri.parse("market://details?id=com.alnevo.btbut"), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(start("share").isFinishing());
        // share starts a chooser whose EXTRA_INTENT is the send intent carrying pref_share_text.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.pref_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(start("test").isFinishing());
        assertEquals("com.google.android.googlequicksearchbox.VoiceSearchActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
