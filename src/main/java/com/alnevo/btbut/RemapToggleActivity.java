package com.alnevo.btbut;

import ads.AdmanActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.alnevo.btbutfree.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import state.GlobalState;

public class RemapToggleActivity extends AppCompatActivity {
    GlobalState globalState;
    /**
     * Display labels, sorted before display; index 0 is not guaranteed to stay the headset-click
     * entry.
     */
    String[] playerLabels;
    String[] playerIds;
    String[] packageNames;
    /**
     * Maps each label back to a package name or "system"; needed because sorting breaks the index
     * link between playerLabels and playerIds.
     */
    Map<String, String> labelToPlayerId;
    /**
     * Kept so the item click listener can dismiss the dialog before finishing.
     */
    AlertDialog dialog;
    String language;

    /**
     * Example: receivers from packages p, q and p give playerIds [p, q, p, null]; the set keeps
     * {p, q}, so playerLabels gets 3 slots, the headset-click entry first, then the labels of p
     * and q, falling back to the package name when a label can't be read.
     */
    private void showPlayerChooser() {
        PackageManager pm = getPackageManager();

        Intent it = new Intent("android.intent.action.MEDIA_BUTTON");
        List<ResolveInfo> list = pm.queryBroadcastReceivers(it, 0);
        labelToPlayerId = new HashMap<>();
        // One slot more than the receivers for the "system" entry; the last slot stays null here
        // and the null is dropped from the set.
        playerIds = new String[list.size() + 1];
        for (int i = 0; i < list.size(); i++) {
            playerIds[i] = list.get(i).activityInfo.packageName;
        }
        Set<String> set = new HashSet<>();
        set.addAll(Arrays.asList(playerIds));
        set.removeAll(Collections.singleton(null));

        playerLabels = new String[set.size() + 1];
        packageNames = set.toArray(new String[0]);

        playerLabels[0] = getString(R.string.sim_headset_click);
        // Overwritten only after the set was built, so the first receiver's package is still among
        // the choices.
        playerIds[0] = "system";
        labelToPlayerId.put(playerLabels[0], playerIds[0]);
        for (int i = 0; i < set.size(); i++) {
            playerIds[i + 1] = packageNames[i];
            try {
                playerLabels[i + 1] = pm
                        .getApplicationLabel(pm.getApplicationInfo(packageNames[i], PackageManager.GET_META_DATA)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                playerLabels[i + 1] = packageNames[i];
            }
            labelToPlayerId.put(playerLabels[i + 1], playerIds[i + 1]);
        }
        // After sorting, positions in playerLabels no longer match playerIds, so every lookup
        // below goes through labelToPlayerId.
        Arrays.sort(playerLabels);

        // check what is currently set
        globalState = (GlobalState) getApplicationContext();
        String appToControl = globalState.getAppToControl();

        // Stays -1 when the saved app is no longer among the receivers, which shows the list with
        // nothing checked.
        int checkedItem = -1;
        for (int i = 0; i < set.size() + 1; i++) {
            if (appToControl.equals(labelToPlayerId.get(playerLabels[i]))) {
                checkedItem = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_player_control));
        // A pick saves the mapped id, resets the play state to false, dismisses the dialog and
        // finishes.
        builder.setSingleChoiceItems(playerLabels, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Toast.makeText(RemapToggleActivity.this, getString(R.string.cont_player_set) + " " + playerLabels[item],
                        Toast.LENGTH_SHORT).show();
                GlobalState globalState = RemapToggleActivity.this.globalState;
                String appToControl = labelToPlayerId.get(playerLabels[item]);

                SharedPreferences prefs = globalState.getSharedPreferences("PreferencesFileKey", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("AppToControl", appToControl);
                editor.apply();
                globalState.setPlayState(false);
                new BtServiceController(RemapToggleActivity.this);
                RemapToggleActivity.this.dialog.dismiss();
                finish();
            }
        });
        // Back or an outside tap finishes without changing the saved player.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getSharedPreferences("PREFS", MODE_PRIVATE);
        language = sharedPref.getString("language", "default");
        if (!language.equals("default")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        Bundle extras = getIntent().getExtras();
        String command = (String) extras.get("DO");
        // Broadcast before either command so open system dialogs close first.
        final Intent closeDialogs = new Intent(
                "android.intent.action.CLOSE_SYSTEM_DIALOGS");
        sendBroadcast(closeDialogs);
        if (command.equals("toggle_remap")) {
            GlobalState globalState = (GlobalState) getApplicationContext();
            if (globalState.isButtonRemapping()) {
                globalState.setButtonRemapping(false);
            } else {
                globalState.setButtonRemapping(true);
            }

            Intent i = new Intent(this, MainHandlerService.class);
            // Enabling remapping also opens AdmanActivity while ads are due; disabling tells
            // MainHandlerService to stop.
            if (globalState.isButtonRemapping()) {
                i.putExtra("todo", "");
                if (globalState.isAdsDue()) {
                    Intent intent = new Intent();
                    intent.setClass(RemapToggleActivity.this, AdmanActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            } else {
                i.putExtra("todo", "stop");
            }
            startService(i);
            new BtServiceController(this);

            finish();
        }
        // This command does not finish here; the chooser's pick and cancel callbacks do.
        if (command.equals("change_player")) {
            showPlayerChooser();
            new BtServiceController(this);
        }
    }
}
