/*
 * Builds spoken menus as JSON files in app storage, starts a menu session through
 * MainHandlerService, and walks it with media keys injected into the service's media session. A
 * key makes the service start itself with a menu command. press() runs that command, then checks
 * what the engine said and the last highlight sent on "menuHighlightReceiver". Every voiced item
 * carries the id of one registered TTS entry. The TTS service is created first, and run()
 * initialises each new engine. spoken and highlights accumulate over a test, and expect() checks
 * only what arrived since its last call.
 */
package com.alnevo.btbut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.alnevo.btbutfree.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import albezo.TtsEntry;
import modules.AssistantItem;
import modules.NotificationItem;
import pelmeto.MenuGroup;
import state.GlobalState;
import torvilin.Action;
import tts.TTSService;

@RunWith(RobolectricTestRunner.class)
public class SpokenMenuTest {
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    /**
     * Phrases already checked; expect() compares only the entries after them.
     */
    private final List<String> spoken = new ArrayList<>();
    /**
     * Every highlight index in arrival order; -2 is stored when the extra is absent.
     */
    private final List<Integer> highlights = new ArrayList<>();
    /**
     * The one voice entry added to the app's TTS root; items point at it through tts_id.
     */
    private final TtsEntry voice = new TtsEntry("English", UUID.randomUUID());
    private ServiceController<MainHandlerService> service;
    /**
     * Last engine seen; a different instance is initialised once in run().
     */
    private TextToSpeech engine;

    @Before
    public void setUp() {
        // Every media source reports a duration of 100 and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the beeps
        voice.engine = "org.example.tts";
        voice.language = "eng";
        voice.country = "US";
        app.getTtsRoot().entries.add(voice);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("highlight".equals(intent.getStringExtra("type")))
                    highlights.add(intent.getIntExtra("highlightItem", -2));
            }
        }, new IntentFilter("menuHighlightReceiver"));
        Robolectric.buildService(TTSService.class).create(); // as an earlier connection started it
        service = Robolectric.buildService(MainHandlerService.class).create();
    }

    @Test
    public void mediaKeysWalkEnterAndLeaveTheSpokenMenu() throws Exception {
        // Root holds Music, which contains Assistant, and Radio. Highlights count Music as 0,
        // Radio as 1 and the exit row as 2.
        MenuGroup root = new MenuGroup("", UUID.randomUUID());
        MenuGroup music = voiced(new MenuGroup("Music", UUID.randomUUID()));
        AssistantItem assistant = voiced(new AssistantItem("Assistant", UUID.randomUUID()));
        assistant.packageName = "org.example.assistant";
        music.children.add(assistant);
        root.children.add(music);
        root.children.add(voiced(new AssistantItem("Radio", UUID.randomUUID())));
        save("menu.json", root);
        String back = s(R.string.menu_going_back) + s(R.string.menu_main_menu);

        run(new Intent().putExtra("todo", "start_sbh"));
        expect(0, "Music");
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 2, s(R.string.menu_exit)); // prev_sbh unless the direction is reversed
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0, "Music");
        // Play enters the highlighted group, speaking menu_enter plus its name, then its first
        // child.
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 0, s(R.string.menu_enter) + "Music", "Assistant");
        // Inside Music, index 1 is the go-back row.
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1, s(R.string.menu_go_back));
        // Pause on go-back returns to the root, speaking going-back plus main-menu, then Music.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, 0, back, "Music");
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1, "Radio");
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 0, "Music");
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 0, s(R.string.menu_enter) + "Music", "Assistant");
        press(KeyEvent.KEYCODE_MEDIA_PLAY, -1); // the item's returned state ends the session
        assertEquals("org.example.assistant", shadowOf(app).getNextStartedActivity().getPackage());

        // the saved path brings the next session back into the group it was left in
        app.getSharedPreferences("PreferencesFileKey", 0).edit().putBoolean("RememberPosition", true).commit();
        run(new Intent().putExtra("todo", "start_sbh"));
        // The new session resumes inside Music at Assistant.
        expect(0, "Assistant");
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 1, s(R.string.menu_go_back));
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 0, back, "Music");
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 2, s(R.string.menu_exit));
        // Exiting stores an empty JSON array as the saved path.
        press(KeyEvent.KEYCODE_MEDIA_PLAY, -1, s(R.string.menu_exiting));
        assertEquals("[]", app.getSharedPreferences("PreferencesFileKey", 0).getString("GroupPosition", ""));
    }

    @Test
    public void startModRunsTheCallersModuleAndRoutesTheKeysToIt() throws Exception {
        // Module with a voiced notification item first and an unvoiced assistant second.
        MenuGroup module = new MenuGroup("", UUID.randomUUID());
        module.children.add(voiced(new NotificationItem("Notifications", UUID.randomUUID())));
        AssistantItem assistant = new AssistantItem("Assistant", UUID.randomUUID());
        assistant.packageName = "org.example.assistant";
        module.children.add(assistant);
        save("single_module.json", module);

        // For caller VoiceCommand, the run ends with the assistant's package started.
        run(new Intent().putExtra("todo", "start_mod").putExtra("caller", "VoiceCommand"));
        assertEquals("org.example.assistant", shadowOf(app).getNextStartedActivity().getPackage());

        // For CallHandler no activity starts, and the keys then reach the notification item. The
        // highlight stays -2 because this test never receives one.
        run(new Intent().putExtra("todo", "start_mod").putExtra("caller", "CallHandler"));
        assertNull(shadowOf(app).getNextStartedActivity());
        press(KeyEvent.KEYCODE_MEDIA_NEXT, -2, s(R.string.notification_exit));
        press(KeyEvent.KEYCODE_MEDIA_PLAY, -2, s(R.string.notification_exiting));
    }

    @Test
    public void cancelAutoplayLetsGoOfTheMediaKeys() {
        run(new Intent().putExtra("todo", "start_sbh"));
        // cancel_autoplay stops the session started just before it and toasts the fixed message.
        run(new Intent().putExtra("todo", "cancel_autoplay"));
        assertEquals("Cancelled autoplay.", ShadowToast.getTextOfLatestToast());
        // After cancelling, a media key starts no service command.
        dispatch(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private <T extends Action> T voiced(T item) {
        item.tts_id = voice.id;
        return item;
    }

    private void save(String file, MenuGroup group) throws Exception {
        // Gson JSON under the file name the service reads; each test writes its own.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(GlobalState.createGson().toJson(group).getBytes());
        }
    }

    private String s(int id) {
        return app.getString(id);
    }

    /** A headset key as the system hands it to the service's media session; then what it spoke. */
    private void press(int keyCode, int highlight, String... texts) {
        dispatch(keyCode);
        // The session does not act on a key itself: it starts MainHandlerService with a command,
        // which press() checks and then runs.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MainHandlerService.class), started.getComponent());
        run(started);
        expect(highlight, texts);
    }

    private void dispatch(int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Object binder = ReflectionHelpers.getField(service.get().mediaSession, "mCbStub");
        ReflectionHelpers.callInstanceMethod(binder, "onMediaButtonFromController", ClassParameter.from(String.class, "system"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, button));
        ShadowLooper.idleMainLooper();
    }

    /** Runs a command as the system would; the speech engine, once made, is initialised as the host's would be. */
    private void run(Intent command) {
        service.withIntent(command).startCommand(0, 1);
        while (shadowOf(app).getNextStartedService() != null) { } // the speech service runs already
        ShadowLooper.idleMainLooper();
        // Robolectric records the last TextToSpeech built. A new instance means the service made a
        // fresh engine, and it is told SUCCESS once.
        TextToSpeech made = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (made != null && made != engine) {
            engine = made;
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /** What was spoken since the last check, and the last highlight (-2: none). */
    private void expect(int highlight, String... texts) {
        // With no engine yet, nothing can have been spoken.
        List<String> all = engine == null ? new ArrayList<>() : shadowOf(engine).getSpokenTextList();
        // Only phrases after the checked count are compared; adding them then moves the count
        // forward, so the next call sees only its own step.
        assertEquals(Arrays.asList(texts), all.subList(spoken.size(), all.size()));
        spoken.addAll(all.subList(spoken.size(), all.size()));
        // -2 when no highlight has arrived in this test.
        assertEquals(highlight, highlights.isEmpty() ? -2 : (int) highlights.get(highlights.size() - 1));
    }
}
