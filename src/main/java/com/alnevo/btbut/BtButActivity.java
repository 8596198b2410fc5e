package com.alnevo.btbut;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.b.a_2;
import com.google.android.gms.b.b_2;
import com.google.firebase.a.f_2;
import com.alnevo.btbutfree.R;
import ext.tasker.intent.api.TaskerRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pelmeto.NLService;

import state.GlobalState;

@SuppressWarnings("deprecation")
public class BtButActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and again in insertDummyCallEntry; the fetch_remote completion listener
     * reads it after onCreate has returned.
     */
    GlobalState globalState;
    /**
     * Set to this in onCreate so the permission dialog's click listener can cast it to Activity
     * for requestPermissions.
     */
    Context context;
    /**
     * Assigned only in the fetch_remote branch; the completion listener reads it later.
     */
    com.google.firebase.a.a_2 remoteConfig;
    String language;

    /**
     * Adds one outgoing call-log row for the placeholder number unless a row with that number
     * already exists, so repeated calls leave a single row. The compat string resource is used
     * when isRedialRemapCompat is true. The existence check needs READ_CALL_LOG; without it
     * nothing is inserted, and a toast appears only when redial remapping is enabled.
     */
    private void insertDummyCallEntry() {
        globalState = (GlobalState) getApplicationContext();
        String callNumber;
        if (globalState.isRedialRemapCompat()) {
            callNumber = getString(R.string.call_log_entry_compat);
        } else {
            callNumber = getString(R.string.call_log_entry);
        }
        // The number comes from string resources and is quoted into the selection in the same
        // "number='...'" form that removeDummyCallEntries deletes by.
        String selection = "number='" + callNumber + "'";
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            Cursor callLogCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, null, null);
            // A null cursor is treated like an empty result, so the row is still inserted when the
            // provider returns no cursor.
            if ((callLogCursor == null) || (callLogCursor.getCount() == 0)) {
                ContentValues callLogValues = new ContentValues();
                callLogValues.put(CallLog.Calls.NUMBER, callNumber);
                // 1e10 ms is about 115.7 days, so the row is dated well ahead of now and stays the
                // newest call by DATE; the sum is a double, so a Double is stored.
                callLogValues.put(CallLog.Calls.DATE, System.currentTimeMillis() + 1e10);
                callLogValues.put(CallLog.Calls.CACHED_NAME, getString(R.string.app_name) + " Dummy");
                callLogValues.put(CallLog.Calls.CACHED_NUMBER_LABEL, getString(R.string.app_name) + " Dummy");
                callLogValues.put(CallLog.Calls.DURATION, 0);
                callLogValues.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                getContentResolver().insert(CallLog.Calls.CONTENT_URI, callLogValues);
            }
            // Closed after the insert decision so the cursor is released on both the insert and
            // skip paths.
            if (callLogCursor != null) {
                callLogCursor.close();
            }
        } else if (globalState.isEnableRedialRemap()) {
            Toast.makeText(this, getString(R.string.perm_read_call_log_not_granted), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes rows for both the compat and the normal placeholder number whichever mode is active,
     * so switching modes leaves no stale row behind. Needs WRITE_CALL_LOG; otherwise it only
     * toasts, and only when redial remapping is enabled.
     */
    private void removeDummyCallEntries() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            String callLogMarker = "number='" + getString(R.string.call_log_entry_compat) + "'";
            getContentResolver().delete(CallLog.Calls.CONTENT_URI, callLogMarker, null);
            callLogMarker = "number='" + getString(R.string.call_log_entry) + "'";
            getContentResolver().delete(CallLog.Calls.CONTENT_URI, callLogMarker, null);
        } else if (globalState.isEnableRedialRemap()) {
            Toast.makeText(this, getString(R.string.perm_write_call_log_not_granted), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the task chosen through TaskerRequest.taskSelectIntent: request code 81 stores the
     * result's data string as "TaskerTask1", 82 as "TaskerTask2". A cancelled pick or any other
     * code stores nothing, and the activity finishes in every case since it was only open to host
     * the picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GlobalState appState = (GlobalState) getApplicationContext();
        if (resultCode == RESULT_OK) {
            if (requestCode == 81) {
                String taskInfo = data.getDataString();
                SharedPreferences prefs = appState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("TaskerTask1", taskInfo);
                // apply writes in the background; the toast echoes the stored value.
                editor.apply();
                Toast
                        .makeText(this, getString(R.string.task1_set_to) + " " + taskInfo + ".", Toast.LENGTH_LONG).show();
            } else if (requestCode == 82) {
                String taskInfo = data.getDataString();
                SharedPreferences prefs = appState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("TaskerTask2", taskInfo);
                editor.apply();
                Toast
                        .makeText(this, getString(R.string.task2_set_to) + " " + taskInfo + ".", Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        globalState = (GlobalState) getApplicationContext();
        SharedPreferences sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        language = sharedPref.getString("language", "default");
        // When "language" is not "default", the default Locale and base resources are switched
        // before any getString call, so the dialogs and toasts below use that language.
        if (!language.equals("default")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        // reset state values
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is null on devices without Bluetooth. With Bluetooth off, both connection
        // flags are cleared so GlobalState does not keep reporting an A2DP or headset link from
        // before.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                globalState.setA2DPConnected(false);
                globalState.setHeadsetConnected(false);
            }
        }
        Intent intent = getIntent();
        String todo = intent.getStringExtra("todo");
        if ("info".equals(todo)) {
            AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(BtButActivity.this);
            // Not cancelable, so the only way out is OK, which dismisses and finishes.
            infoDialogBuilder.setMessage(getString(R.string.config_instr))
                    .setCancelable(false)
                    .setPositiveButton(BtButActivity.this.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    BtButActivity.this.finish();
                                }
                            });
            AlertDialog alert = infoDialogBuilder.create();
            alert.show();
        } else if ("set_redial_remapping_perm".equals(todo)) {
            // check if read and write call log permission is set
            boolean readCallLog = android.support.v4.content.ContextCompat
                    .checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
            boolean writeCallLog = android.support.v4.content.ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
            boolean processOutgoingCalls = android.support.v4.content.ContextCompat
                    .checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED;
            // All three permissions are required; when held, the placeholder row is added only if
            // button remapping is on, and the activity finishes with no UI.
            boolean allPermsAvailable = readCallLog && writeCallLog && processOutgoingCalls;
            if (allPermsAvailable) {
                if (globalState.isButtonRemapping()) {
                    insertDummyCallEntry();
                }
                finish();
            } else {
                // Below API 23 permissions are granted at install time, so no request is made on
                // those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // if not, request them
                    final List<String> permissions = new ArrayList<>();
                    // The rationale strings are collected alongside the permissions, but only the
                    // single inform_user_redial_remap message is shown.
                    final List<String> permissionRationals = new ArrayList<>();
                    permissions.add(Manifest.permission.READ_CALL_LOG);
                    permissionRationals.add(getString(R.string.perm_read_call_log_not_granted));
                    permissions.add(Manifest.permission.WRITE_CALL_LOG);
                    permissionRationals.add(getString(R.string.perm_write_call_log_not_granted));
                    permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
                    permissionRationals.add(getString(R.string.perm_proc_outg_calls_not_granted));

                    if ((permissions.size() > 0) && (permissionRationals.size() > 0)) {
                        String infoMessage = getString(R.string.inform_user_redial_remap);
                        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(BtButActivity.this);
                        infoDialogBuilder.setMessage(infoMessage);

                        // Reset before the dialog opens. The dismiss listener uses it to tell a
                        // dismissal after OK, where the request is pending and
                        // onRequestPermissionsResult will finish, from any other dismissal, which
                        // finishes at once.
                        permissionRequested = false;

                        infoDialogBuilder.setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // 185 is the request code matched in
                                            // onRequestPermissionsResult.
                                            android.support.v4.app.ActivityCompat
                                                    .requestPermissions((Activity) context, permissions
                                                            .toArray(new String[permissions.size()]), 185);
                                            // The dialog is dismissed after this click listener
                                            // returns, so the dismiss listener already sees true
                                            // and leaves the activity open for the result.
                                            permissionRequested = true;
                                        }
                                    }
                                });
                        infoDialogBuilder.setNegativeButton(this.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        BtButActivity.this.finish();
                                    }
                                });

                        infoDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!permissionRequested) {
                                    finish();
                                }
                            }
                        });

                        AlertDialog alert = infoDialogBuilder.create();
                        alert.show();
                    }
                }
            }
        } else if ("set_notification_read_perm".equals(todo)) {
            // The enabled_notification_listeners secure setting lists flattened component names;
            // NLService counts as enabled when its flattened name occurs in it, and a null setting
            // counts as not enabled.
            ComponentName cn = new ComponentName(this, NLService.class);
            String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            final boolean enabled = flat != null && flat.contains(cn.flattenToString());
            if (!enabled) {
                final AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(BtButActivity.this);
                infoDialogBuilder.setMessage(getString(R.string.notification_need_set_permission));
                infoDialogBuilder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Opens the listener settings screen by its action string and
                                // finishes right after starting it.
                                Intent intentSettings = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                startActivity(intentSettings);
                                BtButActivity.this.finish();
                            }
                        });
                infoDialogBuilder.setNegativeButton(BtButActivity.this.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                BtButActivity.this.finish();
                            }
                        });
                // Any dismissal, including back, finishes; the buttons finish as well, so finish
                // may run twice.
                infoDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BtButActivity.this.finish();
                    }
                });
                final AlertDialog alert = infoDialogBuilder.create();
                alert.show();
            } else {
                // already allowed: nothing to ask
                finish();
            }
        } else if ("tasker1".equals(todo) || "tasker2".equals(todo)) {
            // tasker intent
            TaskerRequest.Status status = TaskerRequest.checkStatus(this);
            if (status.equals(TaskerRequest.Status.OK)) {
                if ("tasker1".equals(todo)) {
                    startActivityForResult(TaskerRequest.taskSelectIntent(), 81);
                } else if ("tasker2".equals(todo)) {
                    startActivityForResult(TaskerRequest.taskSelectIntent(), 82);
                }
            } else if (status.equals(TaskerRequest.Status.NotEnabled)) {
                Toast.makeText(this, getString(R.string.tasker_is_dis), Toast.LENGTH_LONG).show();
                finish();
            } else if (status.equals(TaskerRequest.Status.NotInstalled)) {
                Toast.makeText(this, getString(R.string.tasker_is_notinst), Toast.LENGTH_LONG).show();
                finish();
            } else if (status.equals(TaskerRequest.Status.AccessBlocked)) {
                // For AccessBlocked the access settings open in a new task, since this activity
                // finishes right after starting them.
                Intent in = new Intent(TaskerRequest.accessSettingsIntent());
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                Toast.makeText(this, getString(R.string.ext_access), Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (todo.equals("get_full")) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.alnevo.btbut"));
            startActivity(marketIntent);
            finish();
        } else if (todo.equals("set_dummy")) {
            insertDummyCallEntry();
            finish();
        } else if (todo.equals("remove_dummy")) {
            removeDummyCallEntries();
            finish();
        } else if (todo.equals("reset_dummy")) {
            // Removing first lets the reinserted row pass the existence check and get a fresh date
            // 1e10 ms ahead.
            removeDummyCallEntries();
            insertDummyCallEntry();
            finish();
        } else if (todo.equals("share")) {
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.pref_share_subject));
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.pref_share_text));
            startActivity(Intent.createChooser(sendIntent, "Share via"));
            finish();
        } else if (todo.equals("fetch_remote")) {
            // fetch remote config values
            remoteConfig = com.google.firebase.a.a_2.a();
            // f_2.a_2's a() copies the builder's flag into a new f_2, so remoteConfigSetting.a is
            // false.
            f_2.a_2 setting = new f_2.a_2();
            setting.a = false;
            f_2 remoteConfigSetting = setting.a();
            // apply the settings under the config's write lock
            remoteConfig.e.writeLock().lock();
            try {
                boolean previousSetting = remoteConfig.c.d;
                boolean newSetting = remoteConfigSetting.a;
                remoteConfig.c.d = newSetting;
                if (previousSetting != newSetting) {
                    remoteConfig.e();
                }
            } finally {
                remoteConfig.e.writeLock().unlock();
            }
            remoteConfig.c();
            // 1 * 60 * 60 * 24 = 86400 seconds, one day; it drops to 0 when remoteConfig.d().a().a
            // is true.
            long cacheExpiration = 1 * 60 * 60 * 24; // in seconds
            if (remoteConfig.d().a().a) {
                cacheExpiration = 0;
            }
            // The listener runs after onCreate returns; with b_2's a(activity, listener) it is
            // posted to the main looper.
            remoteConfig.a(cacheExpiration)
                    .a(this, new a_2<Void>() {
                        @Override
                        public void a(b_2<Void> task) {
                            if (task.a()) {
                                // The built string is discarded; only the a("show_ads", ...) call
                                // inside it is made.
                                new StringBuilder("remote config fetched show_ads=").append(Boolean
                                        .toString(remoteConfig.a("show_ads", "configns:firebase")));

                                // On success, after remoteConfig.b(), the boolean read for
                                // "show_ads" in namespace "configns:firebase" is saved as
                                // "showAds"; an unsuccessful task leaves the saved value
                                // unchanged.
                                remoteConfig.b();
                                GlobalState globalState = BtButActivity.this.globalState;
                                boolean showAds = remoteConfig
                                        .a("show_ads", "configns:firebase");
                                SharedPreferences prefs = globalState
                                        .getSharedPreferences("PreferencesFileKey", 0);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("showAds", showAds);
                                editor.apply();
                            }
                            finish();
                        }
                    });
            // Called without waiting for the listener, which calls finish itself when it runs.
            finish();
        } else if (todo.equals("test")) {
            // Targets an explicit activity in another package; ActivityNotFoundException is
            // swallowed, so a device without it simply finishes.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClassName("com.google.android.googlequicksearchbox",
                    "com.google.android.googlequicksearchbox.VoiceSearchActivity");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // just ignore
            }
            finish();
        }
    }

    /**
     * Written by the redial permission dialog's OK listener and read by its dismiss listener.
     */
    private boolean permissionRequested;

    /**
     * Handles request code 185 from the redial dialog. Only the WRITE_CALL_LOG result is acted on:
     * when granted, "enableRedialRemap" is set true and, if button remapping is on, the
     * placeholder row is inserted. Example: READ denied and WRITE granted still sets the
     * preference, but insertDummyCallEntry fails its READ check and inserts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 185) {
            // permissions and grantResults are parallel arrays; an empty result skips the loop and
            // just finishes.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_CALL_LOG)) {
                    // only connect stuff if call log is writable
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        GlobalState globalState = (GlobalState) getApplicationContext();

                        // set default remap on redial
                        SharedPreferences prefs = globalState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("enableRedialRemap", true);
                        editor.apply();

                        if (globalState.isButtonRemapping()) {
                            insertDummyCallEntry();
                        }
                    }
                }
            }
        }
        // Finishes for every request code and outcome, closing the flow that onCreate left open.
        finish();
    }
}
