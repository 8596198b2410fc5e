/*
 * Lets the user pick which voice-command app an AssistantItem launches, and writes the choice back
 * into the item. When the dialog binds the item, it asks the package manager for every activity
 * that handles ACTION_VOICE_COMMAND and skips this app's own package. It resolves each package's
 * label and records it in the two lists and the label-to-package map, then appends a fixed
 * "compat" entry. The sorted labels feed a spinner. Each selection stores the label as
 * assistantAppName and finds its package through labelToPackage, so the map must hold every label
 * the spinner can show.
 */
package pelmeto;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.alnevo.btbutfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.AssistantItem;

import state.GlobalState;

import torvilin.Action;
import torvilin.ActionDialogFragment;

/**
 * Edit screen for assistant app
 */
public final class AssistantEditFragment extends ActionDialogFragment implements AdapterView.OnItemSelectedListener
{
    /** Chosen item */
    AssistantItem item;
    /** List of package names */
    List<String> packageNames;
    /** List of app labels of assistant apps */
    List<String> labels;
    /** HashMap for finding package name by label */
    Map<String,String> labelToPackage;
    /** Reference to globalstate */
    GlobalState globalState;

    /** Adds new entry to package and label lists */
    private void addEntry(String packageName, String label)
    {
        // A null package or label is dropped, so both lists and the map gain an entry together or
        // not at all.
        if(packageName != null && label != null) {
            packageNames.add(packageName);
            labels.add(label);
            labelToPackage.put(label, packageName);
        }
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.dialog_edit_assistantitem;
    }

    @Override
    public void onActionBound(Action a, View view)
    {
        // The caller must pass an AssistantItem; any other Action throws ClassCastException here.
        item = (AssistantItem) a;
        globalState = (GlobalState) getActivity().getApplicationContext();
        PackageManager packageManager = getActivity().getPackageManager();

        Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
        // One app can contribute several matching activities; the label check below collapses them
        // to one entry.
        List<ResolveInfo> matches = packageManager.queryIntentActivities(intent, 0);

        // Fresh collections on each bind, so binding again does not pile up entries from an
        // earlier call.
        packageNames = new ArrayList<String>();
        labels = new ArrayList<String>();
        labelToPackage = new HashMap<String, String>();

        for(int i=0; i<matches.size(); i++){
            if(matches.get(i).activityInfo.packageName != null) {
                String packageName = matches.get(i).activityInfo.packageName;
                // The app's own package is excluded so it cannot be offered as its own assistant.
                if (!packageName.equals(this.getActivity().getPackageName())) {
                    // If getApplicationInfo throws NameNotFoundException, the empty catch leaves
                    // the package name as the displayed label.
                    String label = packageName;
                    // get label
                    try {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        label = packageManager.getApplicationLabel(applicationInfo).toString();
                    } catch (final PackageManager.NameNotFoundException e) {
                    }
                    // Duplicate check, e.g. two matching activities from one package resolve to
                    // the same label, and only the first is added.
                    if(labelToPackage.get(label) == null) {
                        addEntry(packageName, label);
                    }
                }
            }
        }

        // Added after discovery with the literal "compat" as its package value, then sorted along
        // with the real labels.
        addEntry("compat", "Google (compatibility)");

        // Sorting only labels makes spinner positions alphabetical.
        Collections.sort(labels);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(globalState,
                R.layout.spinner_item, R.id.spinner_text, labels);

        Spinner spAssistApp = (Spinner) dialogView.findViewById(R.id.spAssistApp);
        spAssistApp.setAdapter(adapter);
        spAssistApp.setOnItemSelectedListener(this);
        // A saved name is found by exact label text, so it must still match a current label.
        if(item.assistantAppName == null) {
            spAssistApp.setSelection(0);
        } else {
            spAssistApp.setSelection(adapter.getPosition(item.assistantAppName));
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // The label is stored first and then used as the key, so choosing the fixed entry sets
        // packageName to "compat".
        item.assistantAppName = parent.getItemAtPosition(pos).toString();
        item.packageName = labelToPackage.get(item.assistantAppName);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
