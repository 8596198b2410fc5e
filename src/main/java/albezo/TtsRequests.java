/*
 * Serialises a speech request (entry id, text and queue mode) to JSON with Gson. It then
 * broadcasts the JSON in-process under the "TTS_request" action, in the "data" extra, for a local
 * receiver to act on.
 */
package albezo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.UUID;

import tts.TtsRequest;

public final class TtsRequests {
    public static final String TAG = "TtsRequests";

    public static void sendRequest(Context context, UUID id, String msg, int mode) {
        // Null text becomes empty, so the request always carries a string.
        if (msg == null) {
            msg = "";
        }

        TtsRequest request = new TtsRequest(id, msg, mode);

        Type typeOf = new TypeToken<TtsRequest>() {}.getType();
        Gson gson = new Gson();
        String json = gson.toJson(request, typeOf);

        LocalBroadcastManager broadcastManager;
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("TTS_request");
        intent.putExtra("data", json);
        broadcastManager.sendBroadcast(intent);
    }
}
