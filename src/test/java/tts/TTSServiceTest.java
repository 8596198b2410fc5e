/*
 * Tests TTSService through requests sent the way the app sends them, with the platform's text to
 * speech replaced by Robolectric's shadow. entry saves a voice profile in the app's tts root and
 * registers a matching Voice with the shadow engine. say sends a request, idles the main looper
 * and completes the engine's init only when a new engine was made. The tests then read spoken
 * text, the current voice and shutdown state off the shadow engines. Together they show when the
 * service makes a new engine, reuses one, queues requests on one or drops one.
 */
package tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import albezo.TTSChooserActivity;
import albezo.TtsEntry;
import albezo.TtsRequests;
import state.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class TTSServiceTest {
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();

    /** A saved voice entry whose voice the host's engine offers. */
    private TtsEntry entry(String language, Locale locale) {
        // A random UUID per entry, so two entries with the same locale still have distinct ids.
        TtsEntry e = new TtsEntry(locale.toString(), UUID.randomUUID());
        e.engine = "org.example.tts";
        e.language = language;
        e.country = locale.getCountry();
        // The variant also becomes the voice name, for example "en-US-voice" for Locale.US, so the
        // current voice tells which entry was used.
        e.variant = locale.toLanguageTag() + "-voice";
        ShadowTextToSpeech.addVoice(new Voice(e.variant, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        app.getTtsRoot().entries.add(e);
        return e;
    }

    /** Sends a request as the app does; a newly made engine is initialised as the host would. */
    private TextToSpeech say(UUID id, String text) {
        // Engines are compared by identity before and after the request, so a reused engine is not
        // initialised a second time.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TtsRequests.sendRequest(app, id, text, TextToSpeech.QUEUE_FLUSH);
        // Runs what the request posted to the main looper before the engine is read.
        ShadowLooper.idleMainLooper();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is delivered by hand, and only to a newly made engine.
        if (tts != before) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void entrySpeaksWithItsVoiceAndKeepsItsEngine() {
        TtsEntry us = entry("eng", Locale.US);
        // The service is created after the entry is saved, so the entry already exists when the
        // service starts.
        Robolectric.buildService(TTSService.class).create();

        TextToSpeech tts = say(us.id, "Hello there");
        assertEquals("Hello there", shadowOf(tts).getLastSpokenText());
        assertEquals(us.variant, shadowOf(tts).getCurrentVoice().getName());

        // A second request for the same entry must reach the very same engine object.
        assertSame(tts, say(us.id, "Again"));
        assertEquals("Again", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void detectedLanguagePicksTheEntryOfThatLanguage() {
        entry("eng", Locale.US);
        entry("eng", Locale.UK); // a second profile of one language must not break the detector
        Robolectric.buildService(TTSService.class).create();
        // an entry added later counts once its preview request has rebuilt the detector
        TtsEntry de = entry("deu", Locale.GERMANY);
        de.stopPreview(app);

        // English text sent with PROMPT_ID must be spoken with an English voice.
        TextToSpeech en = say(TtsRequest.PROMPT_ID, "Going back to the main menu, please choose an item");
        assertEquals("Going back to the main menu, please choose an item", shadowOf(en).getLastSpokenText());
        assertEquals("en", shadowOf(en).getCurrentVoice().getLocale().getLanguage());

        // With DETECT_LANGUAGE_ID the entry is picked by the text's language. The German sentence
        // must therefore get a new engine using the German entry's voice.
        TextToSpeech ger = say(TtsRequest.DETECT_LANGUAGE_ID, "Guten Morgen, wie geht es dir heute");
        assertNotSame(en, ger);
        assertEquals("Guten Morgen, wie geht es dir heute", shadowOf(ger).getLastSpokenText());
        assertEquals(de.variant, shadowOf(ger).getCurrentVoice().getName());
    }

    @Test
    public void noEntriesOpensTheVoiceChooser() {
        Robolectric.buildService(TTSService.class).create();
        TtsRequests.sendRequest(app, TtsRequest.AUTO_ENGINE, "Hello", 0);
        ShadowLooper.idleMainLooper();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(TTSChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals("set_engine", chooser.getStringExtra("todo"));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void requestsThatComeWhileAnEngineStartsWaitForItInTurn() {
        TtsEntry us = entry("eng", Locale.US);
        TtsEntry de = entry("deu", Locale.GERMANY);
        Robolectric.buildService(TTSService.class).create();
        // All three requests are sent before any engine has finished init. Nothing is spoken until
        // onInit, and then each engine speaks its own requests in the order they were sent.
        TtsRequests.sendRequest(app, us.id, "One", TextToSpeech.QUEUE_ADD);
        TtsRequests.sendRequest(app, us.id, "Two", TextToSpeech.QUEUE_ADD);
        TtsRequests.sendRequest(app, de.id, "Drei", TextToSpeech.QUEUE_ADD);
        ShadowLooper.idleMainLooper();
        // After idling only the English engine exists. The German engine appears as the last
        // instance only once the English init has run.
        TextToSpeech en = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Collections.emptyList(), shadowOf(en).getSpokenTextList());
        shadowOf(en).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextToSpeech ger = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(ger).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("One", "Two"), shadowOf(en).getSpokenTextList());
        assertEquals(Arrays.asList("Drei"), shadowOf(ger).getSpokenTextList());
        assertEquals(de.variant, shadowOf(ger).getCurrentVoice().getName());
    }

    @Test
    public void aFailedOrDroppedEngineIsShutDownAndTheNextRequestMakesANewOne() {
        TtsEntry us = entry("eng", Locale.US);
        Robolectric.buildService(TTSService.class).create();
        TtsRequests.sendRequest(app, us.id, "One", TextToSpeech.QUEUE_FLUSH);
        ShadowLooper.idleMainLooper();
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An ERROR init leaves this engine unusable. say then sees a new instance and initialises
        // that one instead.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        TextToSpeech tts = say(us.id, "Two");
        assertNotSame(failed, tts);
        assertEquals("Two", shadowOf(tts).getLastSpokenText());

        us.stopPreview(app); // stops the preview, dropping the engine
        ShadowLooper.idleMainLooper();
        // Both engines must end up shut down: the failed one after its error and the working one
        // once the preview was stopped.
        assertEquals(Arrays.asList(true, true), Arrays.asList(shadowOf(failed).isShutdown(), shadowOf(tts).isShutdown()));
    }
}
