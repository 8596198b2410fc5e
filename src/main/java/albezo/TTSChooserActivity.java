/*
 * Shows the saved TTS entries in a drag-sortable list and, the first time, scans the installed
 * text-to-speech engines for their voices. onCreate either starts the scan or, if
 * appState.ttsItems already holds one, shows the list at once. The scan is a chain:
 * requestNextEngine advances engineIndex and launches that engine's CHECK_TTS_DATA activity, and
 * onActivityResult parses the reply. On API 21 and up it also binds a TextToSpeech, so that onInit
 * reads the engine's voices before the chain resumes. After the last engine, the list is published
 * to appState and revealed; drops and dialog results then edit the shared entry list, rebuild the
 * adapter and save through appState.saveTts.
 */
package albezo;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.alnevo.btbutfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import locale.LocaleMaps;
import state.GlobalState;
import torvilin.Action;
import torvilin.ActionListener;
import torvilin.EntryActions;

public class TTSChooserActivity extends FragmentActivity implements ActionListener, TextToSpeech.OnInitListener {
    // data
    ArrayList<TtsEngine> engines;
    GlobalState appState;

    // ui
    DragSortListView listView = null;
    FloatingActionButton addButton;

    // variables
    int engineIndex;
    /**
     * Used only during the scan; a non-null value after onActivityResult means onInit, not
     * onActivityResult, continues the chain.
     */
    private TextToSpeech tts;

    // state
    Boolean needsSetup = false;
    /**
     * Re-read from appState.getTtsRoot in onCreate and onResume; all edits in this activity go
     * through entries.entries.
     */
    EntryList entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttschooser);

        // load data
        appState = (GlobalState) getApplicationContext();
        entries = appState.getTtsRoot();

        listView = (DragSortListView) findViewById(R.id.tts_listview);
        // settings on the listview
        DragSortController floatAdapter = new DragSortController(listView);
        floatAdapter.setDragHandleId(R.id.drag_text);
        floatAdapter.setRemoveEnabled(false);
        floatAdapter.setSortEnabled(true);
        floatAdapter.setDragInitMode(DragSortController.ON_DOWN);
        listView.setDropListener(dropListener);
        listView.setFloatViewManager(floatAdapter);
        listView.setOnTouchListener(floatAdapter);
        listView.setDragEnabled(true);
        // Stays hidden until showEntries reveals it once the engine scan has finished or was
        // already cached.
        listView.setVisibility(View.INVISIBLE);

        // button
        addButton = (FloatingActionButton) findViewById(R.id.new_tts_btn);
        addButton.setOnClickListener(null);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewEntry();
            }
        });

        String todo = getIntent().getStringExtra("todo");
        if(todo.equals("set_engine")){
            // check number of voices
            if(entries.entries.size() == 0){
                // An empty list on an engine-setup request arms needsSetup, so showEntries or the
                // next add creates a first entry preset to the device language.
                needsSetup = true;
            }
        }

        // ttsItems caches the scan result in appState, so a scan only runs while it is still null.
        if (appState.ttsItems == null) {
            // load TtsEngines
            new Handler().postDelayed(new Runnable() {
                // Runs 100 ms after being posted through a Handler created here, after onCreate
                // has returned. It resets engineIndex to -1 so that the first increment in
                // requestNextEngine lands on engine 0. It then lists each activity that answers
                // CHECK_TTS_DATA as one engine.
                public void run() {
                    // find installed TtsEngines
                    engineIndex = -1;
                    Intent myIntent = new Intent();
                    myIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
                    PackageManager myPackageManager = getPackageManager();
                    List<ResolveInfo> availableActivities = myPackageManager.queryIntentActivities(myIntent, PackageManager.GET_META_DATA);
                    engines = new ArrayList<>(availableActivities.size());
                    for (int i = 0; i < availableActivities.size(); i++) {
                        TtsEngine engine = new TtsEngine();
                        engine.label = availableActivities.get(i).loadLabel(myPackageManager).toString();
                        engine.packageName = availableActivities.get(i).activityInfo.applicationInfo.packageName;

                        // Each engine gets its own CHECK_TTS_DATA intent pinned to its package, so
                        // startActivityForResult reaches that engine alone.
                        Intent tmpIntent = new Intent();
                        tmpIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
                        tmpIntent.setPackage(engine.packageName);
                        engine.intent = tmpIntent;

                        engines.add(engine);
                    }
                    // With no engines found, this first call sees engineIndex 0 equal to size 0
                    // and shows the list straight away.
                    requestNextEngine();
                }
            }, 100);
        } else {
            showEntries();
        }
        // Runs before the delayed scan, so the list is bound immediately even while it is still
        // hidden.
        refreshAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop onto the same row changes nothing. Otherwise removing first shifts later
            // items down, so inserting at to places the item on the drop row: [A,B,C] from 0 to 2
            // becomes [B,C] and then [B,C,A].
            if (from != to) {
                Action item = entries.entries.get(from);
                entries.entries.remove(from);
                entries.entries.add(to, item);
                refreshAdapter();
                appState.saveTts();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read every time the activity comes to the front; an empty list arms needsSetup so the
        // next add gets the setup hint and a preset language.
        entries = appState.getTtsRoot();

        // check number of voices
        if(entries.entries.size() == 0){
            needsSetup = true;
        }
    }

    /**
     * Appends a blank entry with a fresh id and opens its edit dialog at once. When needsSetup is
     * set, it shows the setup hint, presets the language from the device locale and clears the
     * flag, so later adds stay blank.
     */
    private void addNewEntry() {

        // create new entry
        TtsEntry ttsItem = new TtsEntry("", GlobalState.newUuid());
        if (needsSetup) {
            String label = getString(R.string.setup_engine);
            Toast.makeText(this, label, Toast.LENGTH_LONG).show();
            Locale currentLocale;
            // From API 24 the configuration holds a locale list; the first one is the primary
            // locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentLocale = getResources().getConfiguration().getLocales().get(0);
            } else {
                currentLocale = getResources().getConfiguration().locale;
            }
            // Three-letter ISO 639-2 code, for example "eng" for English. This is the same form
            // onInit uses as the voice-map key on API 21 and up.
            String currentLangCode = currentLocale.getISO3Language();
            ttsItem.language = currentLangCode;

            needsSetup = false;
        }
        entries.entries.add(ttsItem);

        // refresh list
        refreshAdapter();

        // open config screen for new activity
        this.editEntry(ttsItem);
    }

    /**
     * Reveals the list and the add button and removes the loading indicator. It is only reached
     * once appState.ttsItems is set, which the edit dialog opened by a pending setup reads.
     */
    private void showEntries() {
        addButton.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadTtts).setVisibility(View.GONE);
        if (needsSetup) {
            this.addNewEntry();
        }
    }

    /**
     * Advances the scan by one engine. Once engineIndex equals the engine count, it publishes the
     * engines to appState and shows the list. Otherwise it launches that engine's check activity
     * with the index as request code, and onActivityResult takes over.
     */
    final void requestNextEngine() {
        engineIndex += 1;

        // check if finished
        if (engineIndex == engines.size()) {
            appState.ttsItems = engines;
            showEntries();
            return;
        }

        // request data from engine

        startActivityForResult(engines.get(engineIndex).intent, engineIndex);
    }

    /**
     * Builds a fresh adapter over the live list on every change instead of notifying the old one.
     */
    final void refreshAdapter() {
        EntryAdapter adapter = new EntryAdapter(this, entries.entries);
        listView.setAdapter(adapter);
    }

    /**
     * Opens a VoiceDialog for the entry, passing this activity to setup along with it.
     * setRetainInstance keeps the fragment across configuration changes.
     */
    public final void editEntry(Action ttsItem) {
        FragmentManager fm = getFragmentManager();
        VoiceDialog dialogFragment = new VoiceDialog();
        dialogFragment.setRetainInstance(true);
        dialogFragment.setup(this, ttsItem);
        dialogFragment.show(fm, "edit_dialog");
    }

    @Override
    public final void onActionResult(Action item, int flag) {
        if (flag == EntryActions.DELETE) {
            // send stop sound request to service
            ((TtsEntry) item).stopPreview(this);

            // remove from list
            entries.entries.remove(item);

            // if entries are empty, force user to set engine
            if (entries.entries.size() == 0) {
                needsSetup = true;
                this.addNewEntry();
            }
        } else if (flag == EntryActions.PLAY) {
            // play with config settings
            item.action(this, 1);
        }

        refreshAdapter();
        appState.saveTts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the engine index, so the reply is tied to the engine that was
        // launched for it.
        engineIndex = requestCode;
        // Cleared first; only the API 21 branch sets it again, and that decides below whether this
        // method calls requestNextEngine.
        tts = null;
        if (data != null) {
            try {
                // confirm language list is available
                if (data.hasExtra("availableVoices")) {
                    // data to populate for this engine
                    Map<String, List<String>> voicesByLanguage;
                    Map<String, List<String>> countriesByLanguage;

                    // process data to fill "availableVoices", according to different android versions

                    voicesByLanguage = new HashMap<>();
                    countriesByLanguage = new HashMap<>();
                    // For this engine package, voices are installed as separate packages that
                    // share its uid. Each voice is read from a package name of the form
                    // package.voicebeta.language.country.variant.
                    if (engines.get(requestCode).packageName.equals("com.ivona.tts")) {
                        // Ivona compatibility
                        PackageManager pm = getPackageManager();
                        ApplicationInfo ivonaInfo;
                        try {
                            ivonaInfo = pm.getApplicationInfo("com.ivona.tts", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the package can't be looked up, this engine is skipped and the
                            // chain moves on. The return prevents a second requestNextEngine call
                            // at the end.
                            requestNextEngine();
                            return;
                        }
                        String[] packages = pm.getPackagesForUid(ivonaInfo.uid);
                        // find all possible voices
                        Pattern p = Pattern.compile("^com\\.ivona\\.tts\\.voicebeta\\.([^.]+)\\.([^.]+)\\.([^.]+)$");
                        for (String s : packages) {
                            Matcher m = p.matcher(s);
                            if (m.matches()) {
                                String language = m.group(1);
                                String country = m.group(2);
                                String variant = m.group(3);
                                // convert country name from iso3 to iso2 format
                                LocaleMaps lm = new LocaleMaps(this);
                                country = lm.getCountryCode(country);

                                // Both lists for a language are appended together, so index i in
                                // each describes the same voice; the dialog relies on this.
                                if (voicesByLanguage.get(language) == null) {
                                    voicesByLanguage.put(language, new ArrayList<String>());
                                    countriesByLanguage.put(language, new ArrayList<String>());
                                }

                                voicesByLanguage.get(language).add(variant);
                                countriesByLanguage.get(language).add(country);
                            }
                        }

                        // save data
                        engines.get(requestCode).voicesByLanguage = voicesByLanguage;
                        engines.get(requestCode).countriesByLanguage = countriesByLanguage;
                        // The reply's availableVoices is also stored, rewritten by
                        // setAvailableVoices into a lowercase language and a converted country.
                        engines.get(requestCode).setAvailableVoices(data.getStringArrayListExtra("availableVoices"), this);

                    } else if (Build.VERSION.SDK_INT >= 21) {
                        // Android Lollipop enabled device: wait for full list
                        tts = new TextToSpeech(this, this, engines.get(requestCode).packageName);
                    } else {
                        // find explicit voices
                        engines.get(requestCode).setAvailableVoices(data.getStringArrayListExtra("availableVoices"), this);

                        // After conversion, each entry looks like "eng-us": language key "eng",
                        // country "us". A string without "-" throws
                        // ArrayIndexOutOfBoundsException, which the catch below logs, and the maps
                        // stay unset.
                        for (String fullName : engines.get(requestCode).availableVoices) {
                            String languageCode = fullName.split("-")[0];
                            String countryCode = fullName.split("-")[1];

                            if (voicesByLanguage.get(languageCode) == null) {
                                voicesByLanguage.put(languageCode, new ArrayList<String>());
                                countriesByLanguage.put(languageCode, new ArrayList<String>());
                            }

                            // An empty voice name stands for the engine's voice for that country;
                            // the dialog then labels it with the engine name alone.
                            voicesByLanguage.get(languageCode).add("");
                            countriesByLanguage.get(languageCode).add(countryCode);
                        }

                        // save data
                        engines.get(requestCode).voicesByLanguage = voicesByLanguage;
                        engines.get(requestCode).countriesByLanguage = countriesByLanguage;

                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When a TextToSpeech was started above, the next engine is requested from onInit instead.
        if (tts != null) {
            // we will continue in the OnInit function, when TextToSpeech thread is initialized
        } else {
            requestNextEngine();
        }
    }

    @Override
    public void onInit(int status) {
        if (Build.VERSION.SDK_INT >= 21) {
            // query voices for specific engine

            Set<Voice> voices = null;
            try {
                voices = tts.getVoices();
            } catch (Exception e) {
                // getVoices() can throw; skip to the next engine
                tts.stop();
                tts.shutdown();
                requestNextEngine();
                return;
            }
            // The engine binding is released as soon as its voices have been read, since it serves
            // only this query.
            tts.stop();
            tts.shutdown();

            // With null voices, the engine keeps the empty lists and maps it was created with.
            if (voices != null) {
                ArrayList<String> voiceList = new ArrayList<>();
                Map<String, List<String>> byLanguage = new HashMap<>();
                Map<String, List<String>> countries = new HashMap<>();
                ArrayList<String> availableVoices = new ArrayList<>();

                for (Voice tmpVoice : voices) {
                    if (tmpVoice != null) {
                        // Keys use the locale's three-letter language and its country code. For
                        // example, a US English voice gives "eng" and "US" and is listed as
                        // "eng-US".
                        String lang = tmpVoice.getLocale().getISO3Language();
                        String country = tmpVoice.getLocale().getCountry();

                        availableVoices.add(lang + "-" + country);
                        voiceList.add(tmpVoice.getName());
                        if (byLanguage.get(lang) == null) {
                            byLanguage.put(lang, new ArrayList<String>());
                            countries.put(lang, new ArrayList<String>());
                        }
                        byLanguage.get(lang).add(tmpVoice.getName());
                        countries.get(lang).add(country);
                    }
                }

                // Android 5 compatibility, update "availableVoices"
                engines.get(engineIndex).availableVoices = availableVoices;

                engines.get(engineIndex).voicesByLanguage = byLanguage;
                engines.get(engineIndex).countriesByLanguage = countries;
            }
        }

        requestNextEngine();
    }
}
