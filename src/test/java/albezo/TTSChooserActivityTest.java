/*
 * Drives TTSChooserActivity in its set_engine mode against engines faked through the shadow
 * package manager and ShadowTextToSpeech. The scan sends each engine a CHECK_TTS_DATA result
 * request. An engine that answers with voices is then brought up through TextToSpeech, and the
 * next engine is asked only after that engine's onInit. The helpers answer() and init() replay
 * those steps in that order and idle the main looper after each. Results are read from
 * app.ttsItems, app.getTtsRoot(), the tts.json file in the files directory and the TtsRequest
 * broadcasts gathered by a receiver registered before every test.
 */
package albezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.alnevo.btbutfree.R;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import state.GlobalState;
import torvilin.Action;
import tts.TtsRequest;

@RunWith(RobolectricTestRunner.class)
public class TTSChooserActivityTest {
    /**
     * Every fake engine from engine() is registered under exactly this action, and the activity
     * resolves installed engines through it.
     */
    private static final String CHECK = "android.speech.tts.engine.CHECK_TTS_DATA";
    /**
     * The activity writes its engine list and entry tree into this application object, so
     * assertions read that state from here.
     */
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from listen(). Each TTS_request broadcast carries a TtsRequest as
     * JSON in its data extra, decoded with the app's own Gson.
     */
    private final List<TtsRequest> requests = new ArrayList<>();
    private TTSChooserActivity activity;

    @Before
    public void listen() {
        // Registered before each test starts the activity, so requests sent during setup are
        // caught as well.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(GlobalState.createGson().fromJson(intent.getStringExtra("data"), TtsRequest.class));
            }
        }, new IntentFilter("TTS_request"));
    }

    /** An installed app answering CHECK_TTS_DATA, as the host's package manager lists it. */
    private void engine(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Check";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        // The label is the last package segment: org.example.one gives one and com.ivona.tts gives
        // tts. Voice labels in the spinners begin with it, as in one "De-de-x-b" (Germany).
        ri.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        // Each call adds another ResolveInfo for the same intent, and the tests expect engines to
        // be asked in the order they were registered here.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(CHECK), ri);
    }

    private static Voice voice(String name, Locale locale) {
        // Only name and locale matter to these tests; quality, latency, network flag and features
        // are fixed.
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
    }

    private static Intent voices(String... codes) {
        // Engines report voices as three-letter language and country codes joined by a dash, e.g.
        // eng-USA, under the availableVoices extra of their CHECK_TTS_DATA result.
        return new Intent().putStringArrayListExtra("availableVoices", new ArrayList<>(Arrays.asList(codes)));
    }

    private void idle() {
        // 100 ms of main-looper time lets posted and delayed work run, so each step's UI and state
        // changes are visible before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void start() {
        activity = Robolectric.buildActivity(TTSChooserActivity.class, new Intent().putExtra("todo", "set_engine")).setup().get();
        idle();
    }

    /** The engine asked last answers its CHECK_TTS_DATA request; null is a cancelled answer. */
    private String answer(Intent data) {
        // Each call takes the next unconsumed result request, so repeated calls walk the engines
        // in the order the activity asked them.
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(r.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        idle();
        // Returning the asked engine's package lets callers check the order of the scan.
        return r.intent.getPackage();
    }

    /** The engine's TextToSpeech comes up with these voices. */
    private void init(Voice... voices) {
        // The last TextToSpeech created belongs to the engine that just answered. The shadow's
        // voice list is reset and refilled before onInit, so that engine sees only these voices.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.reset();
        for (Voice v : voices) ShadowTextToSpeech.addVoice(v);
        // Calling the captured listener with SUCCESS completes the engine's startup.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    private View dialogView(int id) {
        // The editor is a DialogFragment tagged edit_dialog. Its views are looked up through its
        // Dialog because they live in the dialog window, not the activity's layout.
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("edit_dialog");
        return f.getDialog().findViewById(id);
    }

    private void select(int spinner, int pos) {
        ((Spinner) dialogView(spinner)).setSelection(pos);
        idle();
    }

    private TtsEntry saved(int i) throws Exception {
        // Reading tts.json instead of memory proves a change was written to disk. The file holds
        // an EntryList whose entries are cast to TtsEntry.
        try (FileReader r = new FileReader(app.getFilesDir() + "/tts.json")) {
            return (TtsEntry) GlobalState.createGson().fromJson(r, EntryList.class).entries.get(i);
        }
    }

    private int savedCount() throws Exception {
        try (FileReader r = new FileReader(app.getFilesDir() + "/tts.json")) {
            return GlobalState.createGson().fromJson(r, EntryList.class).entries.size();
        }
    }

    /** Starts the chooser on one engine with an English and a German voice; setup opens the first entry. */
    private TtsEntry scanOneEngine() {
        engine("org.example.one");
        start();
        answer(voices("eng-USA", "deu-DEU"));
        init(voice("en-us-x-a", Locale.US), voice("de-de-x-b", Locale.GERMANY));
        // The last entry of the root list is the one setup created for this engine.
        return (TtsEntry) app.getTtsRoot().entries.get(app.getTtsRoot().entries.size() - 1);
    }

    @Test
    public void scanAsksEachEngineInTurnThenSetupEditsAVoiceThatIsSaved() throws Exception {
        engine("org.example.one");
        engine("org.example.two");
        engine("org.example.three");
        start();
        // While the scan runs, the list stays hidden; it becomes visible only after every engine
        // has answered.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tts_listview).getVisibility());
        assertEquals("org.example.one", answer(voices("eng-USA")));
        init(voice("en-us-x-a", Locale.US), voice("en-gb-x-b", Locale.UK));
        // A cancelled answer (null data gives RESULT_CANCELED) and an empty OK answer both still
        // count as engines: all three end up in ttsItems.
        assertEquals("org.example.two", answer(null));
        assertEquals("org.example.three", answer(new Intent()));

        assertEquals(3, app.ttsItems.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tts_listview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_tts_btn).getVisibility());
        // The progress bar is removed from the layout (GONE) once the scan is done.
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoadTtts).getVisibility());

        // setup: the first entry opens at once with the device language and the engine's first voice
        TtsEntry e = (TtsEntry) app.getTtsRoot().entries.get(0);
        // The name is the display name of the device language, which is English in this run.
        assertEquals("English", e.name);
        assertEquals(2, ((Spinner) dialogView(R.id.spinner_voice)).getCount());
        // language is the three-letter code from eng-USA, country is the locale's country, and
        // variant is the engine's first voice, en-us-x-a rather than en-gb-x-b.
        assertEquals(Arrays.asList("org.example.one", "eng", "US", "en-us-x-a"), Arrays.asList(e.engine, e.language, e.country, e.variant));
        // Opening the editor asks the engine for its sample text with GET_SAMPLE_TEXT addressed to
        // the engine's package. The reply's sampleText extra is stored on the entry.
        Intent sample = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.speech.tts.engine.GET_SAMPLE_TEXT", sample.getAction());
        assertEquals("org.example.one", sample.getPackage());
        shadowOf(activity).receiveResult(sample, Activity.RESULT_OK, new Intent().putExtra("sampleText", "Hello there."));
        assertEquals("Hello there.", e.sampleText);

        Spinner speed = (Spinner) dialogView(R.id.spinner_speed);
        // There are sixteen speed choices with 1f selected by default. Position 10 stands for 1.5f
        // and is written to the entry at once, before OK is pressed.
        assertEquals(16, speed.getCount());
        assertEquals(1f, speed.getSelectedItem());
        select(R.id.spinner_speed, 10);
        assertEquals(1.5f, e.speed, 0f);

        // The test button broadcasts a TtsRequest carrying the entry id, its sample text and mode
        // 0.
        dialogView(R.id.tst_btn).performClick();
        idle();
        TtsRequest played = requests.get(requests.size() - 1);
        assertEquals(Arrays.asList(e.id, "Hello there.", 0), Arrays.asList(played.engineId, played.text, played.mode));

        // OK writes the edited entry to tts.json, and reading it back checks that every field,
        // speed included, survived the Gson round trip.
        dialogView(R.id.ok_btn).performClick();
        TtsEntry back = saved(0);
        assertEquals(Arrays.asList("English", "org.example.one", "eng", "US", "en-us-x-a", "Hello there."),
                Arrays.asList(back.name, back.engine, back.language, back.country, back.variant, back.sampleText));
        assertEquals(1.5f, back.speed, 0f);
    }

    @Test
    public void ivonaVoicesComeFromItsVoicePackages() {
        engine("com.ivona.tts");
        PackageInfo ivona = new PackageInfo();
        ivona.packageName = "com.ivona.tts";
        ivona.applicationInfo = new ApplicationInfo();
        ivona.applicationInfo.packageName = "com.ivona.tts";
        // The uid ties the installed engine package to its voice packages through
        // setPackagesForUid.
        ivona.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(ivona);
        // Voice package names end in language, country and voice: voicebeta.eng.usa.kendra yields
        // language eng, country us and voice kendra.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.ivona.tts",
                "com.ivona.tts.voicebeta.eng.usa.kendra", "com.ivona.tts.voicebeta.eng.gbr.amy");
        start();
        // No init() follows: for this engine the voice lists come from its packages, and
        // availableVoices holds lowercase pairs such as eng-us.
        answer(voices("eng-USA", "eng-GBR"));

        TtsEngine e = app.ttsItems.get(0);
        assertEquals(Arrays.asList("eng-us", "eng-gb"), e.availableVoices);
        assertEquals(Arrays.asList("kendra", "amy"), e.voicesByLanguage.get("eng"));
        assertEquals(Arrays.asList("us", "gb"), e.countriesByLanguage.get("eng"));
        // The label joins the engine label tts from engine(), the capitalised voice name in quotes
        // and the country's display name in brackets.
        assertEquals("tts \"Kendra\" (United States)", ((TtsEntry) app.getTtsRoot().entries.get(0)).voiceName);
    }

    @Test
    public void scanGoesOnWhenIvonaCannotBeLookedUp() {
        engine("org.example.one");
        engine("com.ivona.tts");
        engine("org.example.two");
        start();
        answer(voices("eng-USA"));
        init(voice("en-us-x-a", Locale.US));
        // This engine is asked and answered like the others, but no voice packages are installed
        // for it. The scan must still move on to the next engine.
        assertEquals("com.ivona.tts", answer(voices("eng-USA")));
        assertEquals("org.example.two", answer(null));
        // All three engines are kept even though one lookup failed.
        assertEquals(3, app.ttsItems.size());
    }

    @Test
    public void languageChangeListsItsVoicesStopsThePreviewAndACancelledSampleFallsBack() {
        TtsEntry e = scanOneEngine();
        // Discards the sample-text request sent when the editor opened, so the next one read is
        // the request triggered by the language change.
        shadowOf(activity).getNextStartedActivity();
        requests.clear();
        Spinner language = (Spinner) dialogView(R.id.spinner_language);
        // With two languages the positions are 0 and 1, so 1 minus the current position picks the
        // other language whatever order the spinner uses.
        select(R.id.spinner_language, 1 - language.getSelectedItemPosition()); // from English to German

        assertEquals("deu", e.language);
        assertEquals("one \"De-de-x-b\" (Germany)", ((Spinner) dialogView(R.id.spinner_voice)).getSelectedItem());
        assertEquals("de-de-x-b", e.variant);
        // The first broadcast after the change has mode 100 and empty text; this is the request
        // the test name reads as stopping the preview.
        assertEquals(100, requests.get(0).mode);
        assertEquals("", requests.get(0).text);

        Intent sample = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(sample, Activity.RESULT_CANCELED, null);
        // A cancelled GET_SAMPLE_TEXT leaves the entry with the fallback sample text.
        assertEquals("Test test test.", e.sampleText);
    }

    @Test
    public void entriesAreAddedReorderedAndDeletedAndEachChangeIsSaved() throws Exception {
        TtsEntry first = scanOneEngine();
        // OK closes the setup editor so the new-entry button can open a fresh one.
        dialogView(R.id.ok_btn).performClick();

        // an added entry outside setup takes the first language label
        activity.findViewById(R.id.new_tts_btn).performClick();
        idle();
        TtsEntry second = (TtsEntry) app.getTtsRoot().entries.get(1);
        // Outside setup the name is the first item of the language spinner rather than the device
        // language.
        assertEquals(((Spinner) dialogView(R.id.spinner_language)).getItemAtPosition(0), second.name);
        dialogView(R.id.ok_btn).performClick();
        assertEquals(second.language, saved(1).language);

        // drag the second row by its handle onto the first
        ListView list = (ListView) activity.findViewById(R.id.tts_listview);
        // populateItems lays out the ListView's rows, so getChildAt returns row views with real
        // positions and sizes.
        shadowOf(list).populateItems();
        View handle = list.getChildAt(1).findViewById(R.id.drag_text);
        // Touches land in the middle of the drag_text handle. The down event starts on row 1 and
        // the up event lands one pixel below row 0's top, dropping the row at position 0.
        float x = handle.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, list.getChildAt(1).getTop() + handle.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(0).getTop() + 1);
        // The entries are copied into an ArrayList so equals compares the order of the same entry
        // objects against a plain list.
        assertEquals(Arrays.asList(second, first), new ArrayList<Action>(app.getTtsRoot().entries));
        assertEquals(second.id, saved(0).id);

        // delete both through the row's editor; the emptied list opens a new entry
        for (int i = 0; i < 2; i++) {
            shadowOf(list).populateItems();
            list.getChildAt(0).findViewById(R.id.icon_edit).performClick();
            idle();
            requests.clear();
            dialogView(R.id.remove_btn).performClick();
            idle();
            assertEquals(100, requests.get(0).mode);
        }
        // Deleting the last entry does not leave the list empty: a new entry is created and saved,
        // so one entry remains on disk.
        assertEquals(1, savedCount());
        TtsEntry fresh = (TtsEntry) app.getTtsRoot().entries.get(0);
        assertTrue(fresh != first && fresh != second);
        assertEquals("eng", fresh.language);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same and the meta state is 0, so each event stands
        // alone.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
