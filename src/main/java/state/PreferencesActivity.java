package state;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.alnevo.btbut.BtButActivity;
import com.alnevo.btbut.BtServiceController;
import com.alnevo.btbut.MainHandlerService;
import com.alnevo.btbutfree.R;

import handlers.VolumeButtonObserver;

import init.WelcomeActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pelmeto.SingleModuleActivity;

/**
 * Activity whose content is replaced by SettingsFragment. Its onCreate must assign prefs and apply
 * the locale before the fragment is committed, because the fragment reads both.
 */
public class PreferencesActivity extends AppCompatActivity {

    /**
     * Static and shared with the fragment's language listener. It stays null until some instance's
     * onCreate runs, so that listener depends on the fragment being hosted here.
     */
    static SharedPreferences prefs;
    GlobalState globalState;
    /**
     * Saved language code, or "default", meaning the system language is used.
     */
    String language;

    @SuppressWarnings("deprecation")
    private void applyLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Fragment shown by the activity. It fills the two speech recognizer lists from installed apps
     * and ties checkbox changes to actions run through other activities.
     */
    public static final class SettingsFragment extends PreferenceFragment {
        /**
         * Working arrays for the speech recognizer lists. After onCreate, labels and packageNames
         * are parallel and sorted by label. parts only keeps the last split result.
         */
        String[] processNames, labels, packageNames, parts;
        /**
         * Maps each shown label back to its package, so packageNames can be re-paired after labels
         * are sorted.
         */
        Map<String, String> labelToPackage;
        GlobalState state;

        /**
         * Writes the Tasker task summaries from the names GlobalState holds. A stored name gives
         * "set to" plus the name; an empty name means no task is chosen, so the matching prompt is
         * shown instead.
         */
        private void updateTaskSummaries() {
            // The two literals differ, so the negated comparison is true and this block runs.
            if (!"free".equals("sbh2")) {
                Preference task1 = findPreference("TaskerTask1");
                Preference task2 = findPreference("TaskerTask2");

                GlobalState state = (GlobalState) getActivity().getApplicationContext();
                String task1name = state.getTaskerTask1();
                String task2name = state.getTaskerTask2();

                if (!"".equals(task1name)) {
                    task1.setSummary(getString(R.string.task1_set_to) + " " + task1name);
                } else {
                    task1.setSummary(getString(R.string.choose_task1));
                }

                if (!"".equals(task2name)) {
                    task2.setSummary(getString(R.string.task2_set_to) + " " + task2name);
                } else {
                    task2.setSummary(getString(R.string.choose_task2));
                }
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Cached for onCreate and onResume. The cast throws ClassCastException unless the
            // application object is a GlobalState.
            state = (GlobalState) getActivity().getApplicationContext();
            // Must come before addPreferencesFromResource so the XML preferences use
            // "PreferencesFileKey", the same file that GlobalState reads.
            getPreferenceManager().setSharedPreferencesName("PreferencesFileKey");
            addPreferencesFromResource(R.xml.preferences);

            if (!"free".equals("sbh2")) {

                // Collect the apps handling voice commands, sorted by label
                PackageManager packageManager = getActivity().getPackageManager();
                // Matches every activity that answers ACTION_VOICE_COMMAND, queried with no flags.
                Intent voiceIntent = new Intent(Intent.ACTION_VOICE_COMMAND);
                List<ResolveInfo> list =
                        packageManager.queryIntentActivities(voiceIntent, 0);

                // The array has one slot more than the matches, for the "compat" entry at the end.
                // With no matches it holds only "compat".
                processNames = new String[list.size() + 1];

                for (int i = 0; i < list.size(); i++) {
                    processNames[i] = list.get(i).activityInfo.processName;
                    // The process name is cut at the first colon, so a named process maps back to
                    // its base name. For example, "com.x:voice" splits to ["com.x", "voice"] and
                    // keeps "com.x". A name without a colon stays whole.
                    parts = processNames[i].split(":");
                    processNames[i] = parts[0];
                }
                processNames[list.size()] = "compat";

                labelToPackage = new HashMap<>();
                // The set drops duplicates: two activities from "com.x" give one entry. Removing
                // this app's own package keeps it out of the lists. From here on, the set's size
                // rather than the match count sizes the arrays.
                Set<String> pkgset = new HashSet<>();
                pkgset.addAll(Arrays.asList(processNames));
                pkgset.remove(getActivity().getApplicationContext().getPackageName());

                labels = new String[pkgset.size()];

                // Its order is the set's order and is fixed later.
                packageNames = pkgset.toArray(new String[pkgset.size()]);

                int appsfound = pkgset.size();

                for (int i = 0; i < appsfound; i++) {

                    try {

                        // "compat" has no installed package, so it gets a fixed label instead of a
                        // lookup that would throw.
                        if (packageNames[i].equals("compat")) {
                            labels[i] = "Google (compatibility)";
                        } else {
                            ApplicationInfo appinfo = packageManager.getApplicationInfo(
                                    packageNames[i], PackageManager.GET_META_DATA);
                            labels[i] = packageManager.getApplicationLabel(appinfo).toString();
                        }

                    } catch (final PackageManager.NameNotFoundException e) {
                        // A package that can't be found is shown under its own name.
                        labels[i] = packageNames[i];
                    }
                    // Keyed by label. A label that an earlier package already has gets this
                    // package's name added, so each row keeps its own package.
                    if (labelToPackage.containsKey(labels[i]))
                        labels[i] = labels[i] + " (" + packageNames[i] + ")";
                    labelToPackage.put(labels[i], packageNames[i]);

                }

                // Sorting labels breaks their pairing with packageNames, and the loop below
                // restores it from labelToPackage. For example, labels ["Zeta", "Alpha"] with
                // packages ["z.pkg", "a.pkg"] sort to ["Alpha", "Zeta"], and the lookup rebuilds
                // the packages as ["a.pkg", "z.pkg"].
                Arrays.sort(labels);

                for (int i = 0; i < appsfound; i++) {
                    packageNames[i] = labelToPackage.get(labels[i]);
                }

                // Both lists get the same label entries. The value each stores is a package name
                // or "compat".
                final ListPreference defspeechrec = (ListPreference) findPreference("DefaultSpeechRec");
                defspeechrec.setEntries(labels);
                defspeechrec.setEntryValues(packageNames);
                final ListPreference remapspeechrec = (ListPreference) findPreference("RemapSpeechRec");
                remapspeechrec.setEntries(labels);
                remapspeechrec.setEntryValues(packageNames);
            }

            if ("free".equals("sbh2")) {
                final ListPreference rd_remap = (ListPreference) findPreference("RedialRemap");
                final Preference rd_remap_action = findPreference("RedialRemapAction");
                if (rd_remap.getValue().equals("start_mod")) {
                    rd_remap_action.setEnabled(true);
                }
                rd_remap.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (newValue.toString().equals("start_mod")) {
                            rd_remap_action.setEnabled(true);
                            Intent i = new Intent(getActivity(), SingleModuleActivity.class);
                            i.putExtra("todo", "redial");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(i);
                        } else {
                            rd_remap_action.setEnabled(false);
                        }
                        return true;
                    }
                });

                final ListPreference vd_remap = (ListPreference) findPreference("VoiceDialerRemap");
                final Preference vd_remap_action = findPreference("VoiceDialerRemapAction");
                if (vd_remap.getValue().equals("start_mod")) {
                    vd_remap_action.setEnabled(true);
                }
                vd_remap.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if (newValue.toString().equals("start_mod")) {
                            vd_remap_action.setEnabled(true);
                            Intent i = new Intent(getActivity(), SingleModuleActivity.class);
                            i.putExtra("todo", "voicedialer");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(i);
                        } else {
                            vd_remap_action.setEnabled(false);
                        }
                        return true;
                    }
                });
            }
            // The new value is not read: checking or unchecking both start BtButActivity with
            // "reset_dummy". Returning true lets the checkbox keep the new value.
            CheckBoxPreference redialCompat = (CheckBoxPreference) findPreference("RedialRemapCompat");
            redialCompat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent i = new Intent(getActivity(), BtButActivity.class);
                    i.putExtra("todo", "reset_dummy");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                    return true;
                }
            });

            if ("free".equals("sbh2")) {
                CheckBoxPreference remapVolKey = (CheckBoxPreference) findPreference("enableVolumeRemap");
                remapVolKey.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        VolumeButtonObserver o = VolumeButtonObserver.getInstance();
                        o.setContextMode(getActivity().getApplicationContext(), 0);
                        o.unregister();
                        return true;
                    }
                });
            }
            if (!"free".equals("sbh2")) {
                // The language code goes into prefs ("PREFS"), not the fragment's own file. It is
                // written with commit, which is synchronous, so the value is stored before
                // recreate() reruns the activity's onCreate, which reads it and calls applyLocale.
                Preference language = findPreference("PrefLanguage");
                language.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Editor prefEditor = prefs.edit();
                        String newlang = (String) newValue;
                        prefEditor.putString("language", newlang);
                        prefEditor.commit();
                        getActivity().recreate();
                        return true;
                    }
                });
            }
            CheckBoxPreference enableRemapScrBut = (CheckBoxPreference) findPreference("enableRedialRemap");
            // Runs only when GlobalState says redial remapping is on. If any of the three call
            // permissions is missing, the checkbox is unchecked and the RedialRemap list is
            // disabled; with all three granted, the list is enabled. Calling setChecked here
            // doesn't invoke the change listener set below, so no activity is started.
            if (state.isEnableRedialRemap()) {
                ListPreference rdial_remap = (ListPreference) findPreference("RedialRemap");
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
                    enableRemapScrBut.setChecked(false);
                    if (!"free".equals("sbh2")) {
                        rdial_remap.setEnabled(false);
                    }
                } else {
                    if (!"free".equals("sbh2")) {
                        rdial_remap.setEnabled(true);
                    }
                }
            }
            enableRemapScrBut.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference rdial_remap = (ListPreference) findPreference("RedialRemap");

                    // Checking enables the RedialRemap list and starts BtButActivity with
                    // "set_redial_remapping_perm". If button remapping is on, a second start
                    // follows with "set_dummy". Unchecking disables the list and starts it with
                    // "remove_dummy".
                    if ((Boolean) newValue) {
                        if (!"free".equals("sbh2")) {
                            rdial_remap.setEnabled(true);
                        }
                        Intent i = new Intent(getActivity(), BtButActivity.class);
                        i.putExtra("todo", "set_redial_remapping_perm");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(i);

                        GlobalState state = (GlobalState) getActivity().getApplicationContext();
                        if (state.isButtonRemapping()) {
                            i = new Intent(getActivity(), BtButActivity.class);
                            i.putExtra("todo", "set_dummy");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(i);
                        }
                    } else {
                        if (!"free".equals("sbh2")) {
                            rdial_remap.setEnabled(false);
                        }
                        Intent i = new Intent(getActivity(), BtButActivity.class);
                        i.putExtra("todo", "remove_dummy");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(i);

                    }
                    return true;
                }
            });

            final Preference enablePerDevice = findPreference("EnablePerDevice");

            // The summary starts from GlobalState's stored flag and device name; the listener
            // below keeps it current after each change.
            if (state.isEnablePerDevice()) {
                enablePerDevice.setSummary(getString(R.string.remapping_enabled_only_for) + " " + state.getEnabledDevice());
            } else {
                enablePerDevice.setSummary(getString(R.string.remapping_enabled_for_all));
            }

            enablePerDevice.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    GlobalState state = (GlobalState) getActivity().getApplicationContext();
                    // Turning this on records the current device as the only enabled device, read
                    // from "CurrentDevice" in "PreferencesFileKey" with "" as the default. Turning
                    // it off stores "" as the device and shows the all-devices summary.
                    if ((Boolean) newValue) {
                        state.setEnablePerDevice(true);

                        SharedPreferences settings = state.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
                        String current = settings.getString("CurrentDevice", "");

                        state.setEnabledDevice(current);

                        enablePerDevice.setSummary(getString(R.string.remapping_enabled_only_for) + " " + state.getEnabledDevice());

                    } else {
                        state.setEnablePerDevice(false);
                        state.setEnabledDevice("");
                        enablePerDevice.setSummary(getString(R.string.remapping_enabled_for_all));
                    }

                    return true;
                }
            });

            // Once a purchase is recorded, the buy button is removed from the "PrefInfoSettings"
            // group.
            if (state.isPurchDone()) {
                final Preference buyBut;
                buyBut = findPreference("buyBut");
                final PreferenceGroup pg = (PreferenceGroup) findPreference("PrefInfoSettings");
                pg.removePreference(buyBut);
            }

            // On Android O and later, ShowNotification is removed from the same group, so later
            // lookups of it return null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final CheckBoxPreference shownot = (CheckBoxPreference) findPreference("ShowNotification");
                final PreferenceGroup pg = (PreferenceGroup) findPreference("PrefInfoSettings");
                pg.removePreference(shownot);
            }
            // Sets the Tasker summaries once the XML preferences exist; onResume refreshes them
            // again.
            updateTaskSummaries();
        }

        @Override
        public final void onResume() {
            super.onResume();
            // Refreshed on each resume so task names changed while the screen was away show up.
            // Unlike onCreate, the permission check below runs whatever the stored redial
            // remapping flag says.
            updateTaskSummaries();
            final CheckBoxPreference enableRemapScrBut = (CheckBoxPreference) findPreference("enableRedialRemap");
            final ListPreference rdial_remap = (ListPreference) findPreference("RedialRemap");
            // Any missing permission unchecks the box and disables the list. With all three
            // granted, the box is checked again and the list enabled only if GlobalState still has
            // redial remapping on; otherwise both are left as they are.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
                enableRemapScrBut.setChecked(false);
                if (!"free".equals("sbh2")) {
                    rdial_remap.setEnabled(false);
                }
            } else {
                if (state.isEnableRedialRemap()) {
                    enableRemapScrBut.setChecked(true);
                    if (!"free".equals("sbh2")) {
                        rdial_remap.setEnabled(true);
                    }
                }
            }
            // A recorded purchase enables these two options and sets their normal summaries.
            // ShowNotification is gone from Android O on, where onCreate removed it.
            if (state.isPurchDone()) {
                // AutoEnableRemapping is looked up without a null check, so it must exist in the
                // XML on every platform level.
                final CheckBoxPreference autodoit = (CheckBoxPreference) findPreference("AutoEnableRemapping");
                autodoit.setEnabled(true);
                autodoit.setSummary(R.string.pref_auto_enable_summary);
                final CheckBoxPreference shownot = (CheckBoxPreference) findPreference("ShowNotification");
                if (shownot != null) {
                    shownot.setEnabled(true);
                    shownot.setSummary(R.string.pref_show_notification_summary);
                }
            }
        }
    }

    /**
     * Order matters here: prefs and the locale are set before the fragment is committed, so the
     * fragment's strings and its language listener see them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // A missing key counts as "default".
        language = prefs.getString("language", "default");
        if (!language.equals("default")) {
            applyLocale(language);
        } else {
            // With "default", the system language is applied, for example "de" under a German
            // system locale, so an earlier override doesn't linger in this process.
            applyLocale(Resources.getSystem().getConfiguration().locale.getLanguage());
        }
        // Replaces the whole content view with a new SettingsFragment. The commit is asynchronous,
        // so the fragment's onCreate runs after this method goes on.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        globalState = (GlobalState) this.getApplicationContext();
        final SharedPreferences pref = globalState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        // A missing FirstRun key counts as true. On a first run this opens WelcomeActivity and
        // shows a non-cancelable instructions dialog over this activity. It then stores FirstRun
        // as false with apply, so the branch doesn't run again while that value stays stored.
        if (pref.getBoolean("FirstRun", true)) {
            Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
            startActivity(i);
            if (!"free".equals("sbh2")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.config_instr)).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            final SharedPreferences.Editor editor = globalState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE).edit();
            editor.putBoolean("FirstRun", false);
            editor.apply();
        }
        new BtServiceController(this);
        final BluetoothAdapter Ad = BluetoothAdapter.getDefaultAdapter();
        final AudioManager m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Both connection flags are set only when Bluetooth is on and A2DP or SCO is active. They
        // are never cleared here. A device without Bluetooth has no adapter.
        if (Ad != null && Ad.isEnabled()) {
            if ((m_amAudioManager.isBluetoothA2dpOn()) || (m_amAudioManager.isBluetoothScoOn())) {
                globalState.setA2DPConnected(true);
                globalState.setHeadsetConnected(true);
            }
        }
        // Asks the system to close open system dialogs, such as the notification shade. The same
        // is done again on every resume.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Starts MainHandlerService each time this activity is created. If the service is already
        // running, startService delivers another start request to it rather than creating a second
        // instance.
        Intent i = new Intent(this, MainHandlerService.class);
        startService(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats onCreate's close-system-dialogs broadcast each time the screen comes back to the
        // front.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }


}
