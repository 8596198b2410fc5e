/*
 * Robolectric tests of the menu editor screen and the single-module screen, both checked through
 * the files they save. open writes a given menu to menu.json and clears the first-run flag before
 * building the activity, so the screen shows exactly that menu. The tests then add, edit, remove,
 * drag and open items and read menu.json back. Other tests cover the first-run time item and voice
 * chooser, and the service commands of the listen buttons. They also cover row colours from the
 * highlight broadcast, the redial and voice dialer slots in single_module.json, and a screen
 * recreated from saved state.
 */
package pelmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnevo.btbut.MainHandlerService;
import com.alnevo.btbutfree.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import albezo.TTSChooserActivity;
import modules.CallTextItem;
import modules.TTSTimeItem;
import torvilin.Action;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest extends EditorHost {

    private MenuActivity open(MenuGroup menu) throws Exception {
        // Without menuFirstRun set to false the screen would add its own time item and open the
        // voice chooser, as the first test shows.
        app.getSharedPreferences("PreferencesFileKey", 0).edit().putBoolean("menuFirstRun", false).commit();
        try (FileOutputStream out = app.openFileOutput("menu.json", Context.MODE_PRIVATE)) {
            // Written with the app's own Gson setup, so each child keeps its concrete class when
            // the screen reads the file.
            out.write(state.GlobalState.createGson().toJson(menu).getBytes());
        }
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        return activity;
    }

    private static MenuGroup menu(Action... children) {
        // Every group built here is named Music, so a nested group shows that same name.
        MenuGroup group = new MenuGroup("Music", UUID.randomUUID());
        group.children.addAll(Arrays.asList(children));
        return group;
    }

    private static View row(MenuActivity activity, int position, int id) {
        // getChildAt indexes the list's child views, so position counts rows as laid out on
        // screen.
        return ((ListView) activity.findViewById(R.id.menu_listview)).getChildAt(position).findViewById(id);
    }

    @Test
    public void firstRunAddsTheTimeItemWhoseEditorSetsNameVoiceAndFormat() throws Exception {
        // No flag is written and no menu.json exists, so this is the first run.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        assertEquals(app.getString(R.string.menu_first_item), ShadowToast.getTextOfLatestToast());
        // The first run both shows a toast and starts the voice chooser, and it saves a time item
        // before any voice exists.
        assertEquals(TTSChooserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(saved("menu.json").children.get(0) instanceof TTSTimeItem);
        // A second resume with still no voice starts nothing, so the chooser is not opened again.
        controller.pause().resume(); // back from the chooser without a voice: it opened once and stays closed
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once a voice exists, resuming opens the time item's editor instead of the chooser.
        app.getTtsRoot().entries.add(voice); // set up in the chooser, then back to the editor
        controller.pause().resume();
        idle();
        Dialog editor = dialog(controller.get(), "edit_dialog");
        Spinner voices = editor.findViewById(R.id.spinner_tts_voice);
        // The voice spinner starts with the detect-language choice and then lists the voice names,
        // so position 1 is the voice added above.
        assertEquals(Arrays.asList(app.getString(R.string.detect_language), "English (US)"),
                Arrays.asList(voices.getItemAtPosition(0), voices.getItemAtPosition(1)));
        voices.setSelection(1);
        ((EditText) editor.findViewById(R.id.name_edit_text)).setText("Clock");
        ((CheckBox) editor.findViewById(R.id.cb24_format)).setChecked(true);
        click(editor, R.id.ok_btn);

        TTSTimeItem item = (TTSTimeItem) saved("menu.json").children.get(0);
        assertEquals("Clock", item.name);
        // OK stored the chosen voice's id, not its name, in tts_id.
        assertEquals(voice.id, item.tts_id);
        assertTrue(item.tts24format);
        Robolectric.buildActivity(MenuActivity.class).setup(); // only the first run adds one
        assertEquals(1, saved("menu.json").children.size());
    }

    @Test
    public void addOffersEveryKindOpensItsEditorAndMenuJsonKeepsTheKinds() throws Exception {
        MenuActivity activity = open(menu());
        List<Class<?>> editors = new ArrayList<>();
        // kind runs from -1 (group) to 5 (last module row), adding seven items, and the editor
        // fragment class is recorded for each.
        for (int kind = -1; kind < 6; kind++) {
            activity.findViewById(R.id.new_menuitem_btn).performClick();
            idle();
            Dialog editor = choose(activity, kind);
            editors.add(activity.getFragmentManager().findFragmentByTag("edit_dialog").getClass());
            editor.cancel(); // kept, as with OK
            idle();
        }
        assertEquals(Arrays.asList(GroupEditFragment.class, CallTextEditFragment.class, TtsTimeItemEditor.class,
                MediaItemEditor.class, AssistantEditFragment.class, TaskerItemEditor.class, NotificationItemEditor.class), editors);
        List<String> kinds = new ArrayList<>();
        for (Action item : saved("menu.json").children) {
            kinds.add(item.getClass().getSimpleName());
        }
        // The saved order follows the order of adding, and each child reads back as its own class.
        assertEquals(Arrays.asList("MenuGroup", "CallTextItem", "TTSTimeItem", "MediaItem", "AssistantItem",
                "TaskerItem", "NotificationItem"), kinds);

        // Row 1 is the call/text item; removing it through its editor leaves six, and the time
        // item moves up to index 1.
        row(activity, 1, R.id.icon_edit).performClick();
        idle();
        click(dialog(activity, "edit_dialog"), R.id.remove_btn);
        assertEquals(6, saved("menu.json").children.size());
        assertEquals("TTSTimeItem", saved("menu.json").children.get(1).getClass().getSimpleName());
    }

    @Test
    public void aDragReordersAndGroupsOpenAndGoBackUp() throws Exception {
        // The top level holds the group first, then A and B.
        MenuActivity activity = open(menu(menu(new TTSTimeItem("Inner", UUID.randomUUID())),
                new TTSTimeItem("A", UUID.randomUUID()), new TTSTimeItem("B", UUID.randomUUID())));
        ListView list = activity.findViewById(R.id.menu_listview);
        View handle = row(activity, 0, R.id.drag_text);
        // The down event is on row 0's drag handle and the up event inside row 2, so the group
        // moves from first to last place.
        float x = handle.getLeft() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 10, 0));
        idle();
        List<String> names = new ArrayList<>();
        for (Action item : saved("menu.json").children) {
            names.add(item.name);
        }
        assertEquals(Arrays.asList("A", "B", "Music"), names);

        // Row 0 is now A; only a group row shows its next icon.
        assertEquals(View.INVISIBLE, row(activity, 0, R.id.icon_next).getVisibility());
        // Row 2 is now the group; opening it shows its name as the title and its single child as
        // the only row.
        row(activity, 2, R.id.icon_next).performClick();
        idle();
        TextView title = activity.findViewById(R.id.toolbar_title);
        assertEquals("Music", title.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        // icon_back returns to the top level, which shows the menu title and hides the back icon.
        activity.findViewById(R.id.icon_back).performClick();
        idle();
        assertEquals(app.getString(R.string.pref_menu_title), title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.icon_back).getVisibility());

        row(activity, 2, R.id.icon_next).performClick();
        idle();
        // Back inside a group goes up one level, restoring the three top rows without finishing;
        // back at the top level finishes.
        activity.onBackPressed();
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listenButtonsDriveTheSpokenMenuWhoseHighlightColoursTheRow() throws Exception {
        MenuActivity activity = open(menu(new TTSTimeItem("A", UUID.randomUUID()), new TTSTimeItem("B", UUID.randomUUID())));
        int[] buttons = {R.id.tst_btn, R.id.btPlayPause, R.id.btPrev, R.id.btNext};
        String[] commands = {"start_sbh", "choose_sbh", "prev_sbh", "next_sbh"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(new ComponentName(app, MainHandlerService.class), started.getComponent());
            assertEquals(commands[i], started.getStringExtra("todo"));
        }

        // Only row 1 takes the highlight text colour; the other rows keep the plain colour.
        highlight(1);
        int on = app.getColor(R.color.highlight_item_text);
        assertEquals(on, ((TextView) row(activity, 1, R.id.name)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.no_highlight_item_text), ((TextView) row(activity, 0, R.id.name)).getCurrentTextColor());
        highlight(-1); // the menu closed: back to the listen button
        // After -1 the listen button shows again and the next control is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tst_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btNext).getVisibility());
    }

    private void highlight(int item) {
        // The screen takes the highlighted index from the highlightItem extra of a broadcast whose
        // type is highlight.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("menuHighlightReceiver")
                .putExtra("type", "highlight").putExtra("highlightItem", item));
        idle();
    }

    private SingleModuleActivity open(String slot) {
        // Clearing the copy on the application makes the screen read single_module.json.
        app.singleModule = null; // read from single_module.json as on a new start
        SingleModuleActivity activity = Robolectric.buildActivity(SingleModuleActivity.class,
                new Intent(app, SingleModuleActivity.class).putExtra("todo", slot)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void eachSlotOffersANewItemOpensASetOneAndSavesOnClosing() throws Exception {
        SingleModuleActivity redial = open("redial");
        // Module row 0 is the call/text kind; OK saves it in slot 0 and finishes, while slot 1
        // stays an item with a null id.
        click(choose(redial, 0), R.id.ok_btn);
        assertTrue(redial.isFinishing());
        assertTrue(saved("single_module.json").children.get(0) instanceof CallTextItem);
        assertNull(saved("single_module.json").children.get(1).id);

        // Reopening a set slot goes straight to its editor, and remove leaves an item with a null
        // id in slot 0.
        SingleModuleActivity again = open("redial");
        assertTrue(again.getFragmentManager().findFragmentByTag("edit_dialog") instanceof CallTextEditFragment);
        click(dialog(again, "edit_dialog"), R.id.remove_btn);
        assertTrue(again.isFinishing());
        assertNull(saved("single_module.json").children.get(0).id);

        SingleModuleActivity voiceDialer = open("voicedialer");
        // Cancelling the new-item dialog of an empty slot finishes the screen without saving
        // anything.
        dialog(voiceDialer, "new_dialog").cancel();
        idle();
        assertTrue(voiceDialer.isFinishing());
        voiceDialer = open("voicedialer");
        // Module row 1 is the time kind; it lands in slot 1, the voice dialer slot.
        choose(voiceDialer, 1).cancel(); // kept, as with OK
        idle();
        assertTrue(voiceDialer.isFinishing());
        assertTrue(saved("single_module.json").children.get(1) instanceof TTSTimeItem);
    }

    @Test
    public void aScreenRestoredFromSavedStateClosesItsDialogsAndADestroyedOneHearsNoMore() throws Exception {
        app.getSharedPreferences("PreferencesFileKey", 0).edit().putBoolean("menuFirstRun", false).commit();
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity activity = controller.get();
        // Both the new-item and edit dialogs are open when the state is saved.
        activity.findViewById(R.id.new_menuitem_btn).performClick();
        activity.showEditDialog(new TTSTimeItem("A", UUID.randomUUID()));
        idle();
        Bundle saved = new Bundle();
        // The bundle is filled while the first activity is torn down, then passed to a new
        // activity below.
        controller.pause().saveInstanceState(saved).stop().destroy();

        MenuActivity restored = Robolectric.buildActivity(MenuActivity.class).setup(saved).get();
        idle();
        // Neither dialog comes back after the restore.
        assertNull(restored.getFragmentManager().findFragmentByTag("new_dialog"));
        assertNull(restored.getFragmentManager().findFragmentByTag("edit_dialog"));
        highlight(1);
        // Only the restored screen moves its highlight; the destroyed one keeps -1, so it stopped
        // listening when it was destroyed.
        assertEquals(Arrays.asList(-1, 1), Arrays.asList(activity.highlightItem, restored.highlightItem));
    }
}
