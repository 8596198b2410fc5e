/*
 * Edits one TtsEntry through three spinners: language, voice and speed. Language labels come from
 * each scanned engine's availableVoices in appState.ttsItems. Choosing a language rebuilds the
 * voice spinner from each engine's parallel voice and country lists, and voiceEntries maps each
 * voice label back to package, language, country and variant. Choosing a voice copies those values
 * into the entry and asks the engine for sample text, which onActivityResult stores for preview.
 * Each selection first stops any running preview.
 */
package albezo;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.alnevo.btbutfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import state.GlobalState;
import torvilin.ActionDialogFragment;

public final class VoiceDialog extends ActionDialogFragment implements AdapterView.OnItemSelectedListener {
    // ui elements
    private View rootView;
    GlobalState appState = null;
    Spinner voiceSpinner = null;

    // data
    ArrayList<TtsEngine> engines;
    /**
     * Maps a capitalised display label back to its language code; filled in populateVoiceSpinner
     * and read on each language selection.
     */
    Map<String, String> languageNames;
    ArrayList<String> voiceNames;
    /**
     * Maps a voice label to [package, language, country, variant]. It is rebuilt on every language
     * selection, and a label that repeats keeps the values of its last occurrence.
     */
    Map<String, ArrayList<String>> voiceEntries;

    TtsEntry entry;

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_editttsitem;
    }

    @Override
    public final void onDialogViewReady(View view) {
        // create ui and populate the data
        rootView = view;

        // The dialog's action must be a TtsEntry; any other Action type makes this cast throw.
        this.entry = (TtsEntry) action;
        appState = (GlobalState) this.getActivity().getApplicationContext();

        // process voices
        languageNames = new HashMap<>();
        populateVoiceSpinner();

    }

    /**
     * Builds the sorted language labels, fills in defaults missing from the entry, wires both
     * spinners and selects the entry's language, then sets up the speed spinner. It reads
     * appState.ttsItems, so the engine scan must have finished.
     */
    private void populateVoiceSpinner() {
        // fill language selector
        ArrayList<String> languageLabels = new ArrayList<>();
        ArrayList<String> languages = new ArrayList<>();

        // process voice names
        this.engines = appState.ttsItems;
        for (TtsEngine tmpEngine : engines) {
            for (String tmp : tmpEngine.availableVoices) {
                // Only the part before "-" counts, so "eng-us" and "eng-gb" yield the same
                // language code.
                languages.add(tmp.split("-")[0]);
            }
        }
        // Each label is the code's display name in the default locale, first letter capitalized.
        // languageNames maps the label back to the code, so codes sharing a label collapse into
        // one, listed once.
        for (String tmp : new ArrayList<>(new LinkedHashSet<>(languages))) {
            Locale locale = new Locale(tmp);
            String tmpLabel = locale.getDisplayName();
            tmpLabel = tmpLabel.substring(0, 1).toUpperCase() + tmpLabel.substring(1);
            // Because put also runs for a label already seen, the last code with that label is the
            // one selected later.
            if (!languageNames.containsKey(tmpLabel)) languageLabels.add(tmpLabel);
            languageNames.put(tmpLabel, tmp);
        }
        // Sorted alphabetically, so index 0 below is the first label in that order.
        Collections.sort(languageLabels);

        // set speed if not existing
        if (entry.speed == 0) {
            entry.speed = 1f;
        }

        // set language if not existing
        if (entry.language == null || entry.language.equals("")) {
            entry.language = languageNames.get(languageLabels.get(0));
            entry.name = languageLabels.get(0);
        }

        // populate languages
        Spinner languageSpinner = (Spinner) rootView.findViewById(R.id.spinner_language);
        voiceSpinner = (Spinner) rootView.findViewById(R.id.spinner_voice);

        // The selections made below are also reported to onItemSelected, and that is how the voice
        // spinner first gets its items.
        voiceSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(
                appState,
                R.layout.spinner_item,
                R.id.spinner_text,
                languageLabels
        );

        languageSpinner.setAdapter(languageAdapter);

        languageSpinner.setOnItemSelectedListener(this);

        Locale l = new Locale(entry.language);

        String tmpLabel = l.getDisplayName();
        // The label is rebuilt exactly as above, so indexOf can find the entry's language among
        // the labels.
        tmpLabel = tmpLabel.substring(0, 1).toUpperCase() + tmpLabel.substring(1);

        languageSpinner.setSelection(languageLabels.indexOf(tmpLabel));

        populateSpeedSpinner(rootView);
    }

    /**
     * Offers the speeds 0.5 to 2.0 in steps of 0.1 (16 choices) and selects the entry's current
     * speed.
     */
    private void populateSpeedSpinner(View rootView) {
        Spinner speedMenu = (Spinner) rootView.findViewById(R.id.spinner_speed);

        ArrayList<Float> choices = new ArrayList<>();
        for (int i = 5; i <= 20; i += 1) {
            // For example, i = 13 gives 1.3f. indexOf compares with Float.equals, so entry.speed
            // is only found if it matches one of these floats exactly; 1.0f sits at index 5.
            choices.add((float) (i / 10.0));
        }

        ArrayAdapter<Float> speedAdapter = new ArrayAdapter<>(
                appState,
                R.layout.spinner_item,
                R.id.spinner_text,
                choices
        );

        speedMenu.setAdapter(speedAdapter);
        speedMenu.setSelection(choices.indexOf(entry.speed));

        speedMenu.setOnItemSelectedListener(this);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 16892:
                String sampleText = null;
                // data can be null; any exception leaves sampleText null, and the fallback below
                // applies.
                try {
                    sampleText = data.getStringExtra("sampleText");
                } catch (Exception e) {
                }
                // Missing or empty text falls back to a fixed phrase, so the preview always has
                // something to speak.
                if (sampleText == null || sampleText.equals("")) {
                    sampleText = "Test test test.";
                }

                this.entry.sampleText = sampleText;

                break;
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    // called on dropdown selection change
    @Override
    public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // cancel current playback (if any)
        entry.stopPreview(this.getActivity());

        // All three spinners share this callback, and the parent's id picks the branch.
        if (parent.getId() == R.id.spinner_language) {
            // update the config value
            entry.language = languageNames.get(parent.getItemAtPosition(pos).toString());
            // Choosing a language also renames the entry to the chosen label.
            entry.name = parent.getItemAtPosition(pos).toString();

            // set prefered voice
            ArrayList<String> availableVoiceLabels = new ArrayList<>();
            ArrayList<String> availableVoiceNames = new ArrayList<>();
            voiceEntries = new HashMap<>();
            voiceNames = new ArrayList<>();
            // For each engine, the voice and country lists for the chosen language are read in
            // step by index; engines without that language are skipped.
            for (TtsEngine tmpEngine : engines) {
                Map<String, List<String>> engineVoicesNames = tmpEngine.voicesByLanguage;
                Map<String, List<String>> engineVoicesCountries = tmpEngine.countriesByLanguage;
                String engineName = tmpEngine.label;
                String packageName = tmpEngine.packageName;
                String selectedLanguage = entry.language;

                // These casts hold because the scan fills both maps with ArrayList values.
                ArrayList<String> cVoices = (ArrayList<String>) engineVoicesNames.get(selectedLanguage);
                ArrayList<String> cCountries = (ArrayList<String>) engineVoicesCountries.get(selectedLanguage);

                if (cVoices != null) {
                    for (int i = 0; i < cVoices.size(); i += 1) {
                        String cVoice = cVoices.get(i);

                        String name;
                        if (!cVoice.equals("")) {
                            // For example, engine label "Speech", voice "v1" and country "US" give
                            // Speech "V1" (United States) in an English default locale.
                            String voiceName = cVoice.substring(0, 1).toUpperCase() + cVoice.substring(1);
                            name = engineName + " \"" + voiceName + "\"";
                        } else {
                            name = engineName;
                        }

                        String country = cCountries.get(i);

                        Locale l = new Locale(selectedLanguage, country);
                        String countryName = l.getDisplayCountry();

                        // only append for valid values
                        if (!countryName.equals("")) {
                            name += " (" + countryName + ")";
                        }

                        ArrayList<String> tmp = new ArrayList<>();
                        tmp.add(packageName);
                        tmp.add(selectedLanguage);
                        tmp.add(country);
                        tmp.add(cVoice);
                        // The label is the key, so it has to match the text the spinner later
                        // reports for this voice.
                        voiceEntries.put(name, tmp);
                        availableVoiceLabels.add(name);
                    }
                }
            }

            ArrayAdapter<String> voiceAdapter = new ArrayAdapter<>(
                    appState,
                    R.layout.spinner_item,
                    R.id.spinner_text,
                    availableVoiceLabels
            );

            voiceSpinner.setAdapter(voiceAdapter);

            // reset 'voice' spinner
            if (availableVoiceLabels.indexOf(entry.voiceName) < 0) {
                voiceSpinner.setSelection(0);
            } else {
                voiceSpinner.setSelection(availableVoiceLabels.indexOf(entry.voiceName));
            }
        } else if (parent.getId() == R.id.spinner_voice) {
            // voice selection changed, store selected voice
            String selectedName = parent.getItemAtPosition(pos).toString();

            // store voice name and language
            entry.voiceName = selectedName;
            // The label comes from this spinner's adapter, which was built from the same labels
            // stored in voiceEntries.
            ArrayList<String> tmp = voiceEntries.get(selectedName);

            entry.engine = tmp.get(0);
            // Language is taken from the chosen voice, which equals the code of the selected
            // language.
            entry.language = tmp.get(1);
            entry.country = tmp.get(2);
            entry.variant = tmp.get(3);

            // Asks the chosen engine for sample text in this locale and variant; the answer
            // arrives in onActivityResult.
            Intent tmpIntent = new Intent("android.speech.tts.engine.GET_SAMPLE_TEXT");
            tmpIntent.putExtra("language", entry.language);
            tmpIntent.putExtra("country", entry.country);
            tmpIntent.putExtra("variant", entry.variant);
            tmpIntent.setPackage(entry.engine);

            startActivityForResult(tmpIntent, 16892);

        } else if (parent.getId() == R.id.spinner_speed) {
            // speed selection changed, store it
            entry.speed = (Float) parent.getItemAtPosition(pos);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {

    }
}
