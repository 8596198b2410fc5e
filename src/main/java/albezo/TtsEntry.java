/*
 * Stores one voice configuration (engine, locale, voice, pitch, speed and sample text). It
 * previews or stops that voice by sending requests through TtsRequests, keyed by the entry's id.
 */
package albezo;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.UUID;

import torvilin.Action;

public class TtsEntry extends Action {
    // configurable parameters
    public String language;
    public String country;
    public String variant;
    public float pitch = 1f;
    public float speed = 1f;
    public String voiceName;
    public String engine;
    public String sampleText;

    public TtsEntry(String name, UUID id) {
        super(name, id, 0);
    }

    public final void stopPreview(Context context) {
        // Uses the same id as action, so the stop reaches this entry's preview.
        TtsRequests.sendRequest(context, this.id, "", 100);
    }

    @Override
    public int action(Context context, int intentId) {
        // send the config stuff
        TtsRequests.sendRequest(context, id, this.sampleText, TextToSpeech.QUEUE_FLUSH);
        return 0;
    }
}
