/*
 * Base class for the menu editor tests, holding the app, its saved files and what the items asked
 * to speak. Before each test it gives the shared voice entry a display name and registers a local
 * receiver for TTS_request. That receiver decodes each broadcast's data extra as a TtsRequest and
 * appends its text to spoken, so a test reads the latest speech with last(). The static helpers
 * find the dialog fragments shown under the tags new_dialog and edit_dialog, press their views,
 * and drain the main looper so posted work has run before the next assertion. saved reads a saved
 * menu file with the app's own Gson setup, so items come back as their concrete classes.
 */
package pelmeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.alnevo.btbutfree.R;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import albezo.TtsEntry;
import state.GlobalState;
import tts.TtsRequest;

/** What the menu editor tests share: the app, its saved files, and what the items asked to speak. */
abstract class EditorHost {
    final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    /**
     * A voice entry with a random id; subclasses add it to the app's TTS root so editors can offer
     * it in their voice spinners.
     */
    final TtsEntry voice = new TtsEntry("English", UUID.randomUUID());
    final List<String> spoken = new ArrayList<>();

    @Before
    public void listen() {
        voice.voiceName = "English (US)";
        // Local broadcasts are delivered through a message posted to the main looper, so spoken
        // grows only after idle() has run.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spoken.add(new Gson().fromJson(intent.getStringExtra("data"), TtsRequest.class).text);
            }
        }, new IntentFilter("TTS_request"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String last() {
        // Throws IndexOutOfBoundsException when nothing has been spoken yet.
        return spoken.get(spoken.size() - 1);
    }

    /** The saved file, read back as the app reads it. */
    MenuGroup saved(String file) throws Exception {
        String json = new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()));
        return GlobalState.createGson().fromJson(json, MenuGroup.class);
    }

    static Dialog dialog(Activity activity, String tag) {
        // findFragmentByTag returns null when no dialog has that tag, so this throws
        // NullPointerException when the dialog is not showing.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses a button of the new-item dialog (group: -1, else the module's row); the editor it opens. */
    static Dialog choose(Activity activity, int kind) {
        Dialog newItem = dialog(activity, "new_dialog");
        // kind -1 presses the first child of the group row; 0 and up index the children of the
        // modules row in layout order. The kinds test lists that order: call/text, time, media,
        // assistant, task, notification.
        if (kind < 0) {
            ((ViewGroup) newItem.findViewById(R.id.llGroup)).getChildAt(0).performClick();
        } else {
            ((ViewGroup) newItem.findViewById(R.id.llModules)).getChildAt(kind).performClick();
        }
        // Runs the click's posted work so the edit dialog fragment exists before it is looked up.
        idle();
        return dialog(activity, "edit_dialog");
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Every click is followed by idle() so dialogs, broadcasts and saves caused by it are
        // complete when the caller asserts.
        idle();
    }
}
