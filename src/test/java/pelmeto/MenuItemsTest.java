/*
 * Tests each module kind through its editor on a fresh MenuActivity. add opens the screen and
 * picks a kind from the new-item dialog; the editor's test button then runs the item and OK saves
 * it to menu.json. Robolectric shadows stand in for packages, contacts, notifications, permissions
 * and the SMS service. Each item's effect is then read back as a started activity, a broadcast, a
 * toast or the text sent for speech. The @Before method keeps the screen from adding its first-run
 * item and registers the shared voice so editors can offer it.
 */
package pelmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnevo.btbut.BtButActivity;
import com.alnevo.btbutfree.R;
import com.github.angads25.filepicker.controller.DialogSelectionListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.telephony.ISms;

import modules.CallTextItem;
import modules.MediaItem;
import modules.TTSTimeItem;
import modules.TaskerItem;

/** Each kind of item as its editor sets it up and as it runs when tested or walked. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemsTest extends EditorHost {
    /**
     * Set by add, and used to read the permission requests and for-result activities the editor
     * starts through its host screen.
     */
    private MenuActivity activity;

    @Before
    public void noFirstRun() {
        app.getSharedPreferences("PreferencesFileKey", 0).edit().putBoolean("menuFirstRun", false).commit();
        app.getTtsRoot().entries.add(voice);
    }

    /**
     * kind follows the module row order: 0 call/text, 1 time, 2 media, 3 assistant, 4 task, 5
     * notification.
     */
    private Dialog add(int kind) {
        activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        activity.findViewById(R.id.new_menuitem_btn).performClick();
        idle();
        return choose(activity, kind);
    }

    private void offer(String action, String pkg) {
        // Makes the package manager resolve the given action to an activity in pkg, so the app's
        // lookup of handlers for that action finds it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    private static List<Object> entries(Spinner spinner) {
        // Only the first two entries are compared; this throws when the spinner has fewer.
        return Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1));
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void timeItemSaysTheTimeInEitherFormatOrTheDate() throws Exception {
        Dialog editor = add(1);
        click(editor, R.id.tst_btn);
        // The default form speaks the hour, the minute and the morning or afternoon letters
        // spelled apart.
        assertTrue(last(), last().matches("It's \\d{1,2} \\d{1,2} [AP] M\\."));
        ((CheckBox) editor.findViewById(R.id.cb24_format)).setChecked(true);
        click(editor, R.id.tst_btn);
        assertTrue(last(), last().matches("It's \\d{1,2} \\d{1,2}\\."));
        click(editor, R.id.ok_btn);
        ((TTSTimeItem) saved("menu.json").children.get(0)).action(app, 2); // as the spoken menu chooses it
        idle();
        assertTrue(last(), last().matches("It's \\w+day, the (\\d+ )?\\w+ of \\w+\\."));

        TimeZone zone = TimeZone.getDefault();
        // offset is the zone offset that puts the current instant at 00:30, taken in [0, day). It
        // is mapped into plus or minus 12 hours. Example: at 10:00 UTC, 30 min minus 10 h is -9.5
        // h, floorMod gives 14.5 h, which is over 12 h, so -9.5 h is used, and 10:00 minus 9:30 is
        // 00:30.
        long day = 24 * 3600000L, offset = Math.floorMod(30 * 60000L - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "00:30 here"));
        try {
            new TTSTimeItem("Time", UUID.randomUUID()).action(app, 4);
            idle();
            // At 00:30 the 12-hour form says 12 rather than 0.
            assertEquals("It's 12 30 A M.", last());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void mediaItemOpensItsFileInThePlayerAndSendsItTheKey() throws Exception {
        offer(Intent.ACTION_MEDIA_BUTTON, "org.example.player");
        // Installing the package gives the player a label; a styled label must still appear as
        // plain text in the spinner.
        PackageInfo player = new PackageInfo();
        player.packageName = "org.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.nonLocalizedLabel = new SpannableString("The Player"); // a styled label
        shadowOf(app.getPackageManager()).installPackage(player);
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof handlers.MediaButtonReceiver) {
                app.unregisterReceiver(receiver.broadcastReceiver); // the host ignores the player's package
            }
        }
        Dialog editor = add(2);
        Spinner players = editor.findViewById(R.id.spPlayer);
        // The player spinner starts with the simulated headset click, then lists players by label.
        assertEquals(Arrays.asList(app.getString(R.string.sim_headset_click), "The Player"), entries(players));
        players.setSelection(1);
        ((Spinner) editor.findViewById(R.id.spAction)).setSelection(3);
        ((CheckBox) editor.findViewById(R.id.cbStartPlayerApp)).setChecked(true);
        click(editor, R.id.btOpenFile);
        File song = new File(app.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), new byte[]{1});
        // The picker's listener field is called with the file, as a user choice would do.
        ReflectionHelpers.<DialogSelectionListener>getField(ShadowDialog.getLatestDialog(), "callbacks") // the picker's listener
                .onSelectedFilePaths(new String[]{song.getPath()});
        assertEquals(app.getString(R.string.selected_file) + " song.mp3",
                ((TextView) editor.findViewById(R.id.txtFilename)).getText().toString());

        click(editor, R.id.tst_btn);
        assertEquals(app.getString(R.string.player_not_found), ShadowToast.getTextOfLatestToast());
        // Even after the toast, the test press starts a view intent at the player with type
        // audio/mpeg. It passes the file through the app's content provider authority.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.player", view.getPackage());
        assertEquals("audio/mpeg", view.getType());
        assertEquals("com.alnevo.btbutfree.provider", view.getData().getAuthority());
        // The last two broadcasts are the key pair for the player package: next pressed, then
        // released.
        List<Intent> keys = broadcasts().subList(broadcasts().size() - 2, broadcasts().size());
        for (int i = 0; i < 2; i++) {
            KeyEvent key = keys.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals("org.example.player", keys.get(i).getPackage());
            assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
            assertEquals(i == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.getAction());
        }
        click(editor, R.id.ok_btn);
        assertEquals(song.getPath(), ((MediaItem) saved("menu.json").children.get(0)).filePath);
    }

    @Test
    public void assistantItemStartsTheChosenRecognizer() throws Exception {
        offer(Intent.ACTION_VOICE_COMMAND, "org.example.assistant");
        Dialog editor = add(3);
        Spinner apps = editor.findViewById(R.id.spAssistApp);
        // The spinner starts with the compatibility choice, then lists packages that handle the
        // voice command action.
        assertEquals(Arrays.asList("Google (compatibility)", "org.example.assistant"), entries(apps));
        click(editor, R.id.tst_btn);
        // The compatibility choice starts the voice search activity by class name.
        assertEquals("com.google.android.googlequicksearchbox.VoiceSearchActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        apps.setSelection(1);
        idle();
        click(editor, R.id.tst_btn);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VOICE_COMMAND, started.getAction());
        assertEquals("org.example.assistant", started.getPackage());
    }

    @Test
    public void taskerItemRunsTheTaskChosenInTasker() throws Exception {
        Dialog editor = add(4);
        click(editor, R.id.btChooseTask);
        // With the task app not installed, the choose button only shows a toast.
        assertEquals(app.getString(R.string.tasker_is_notinst), ShadowToast.getTextOfLatestToast());
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = "net.dinglisch.android.taskerm";
        tasker.applicationInfo = new ApplicationInfo();
        tasker.applicationInfo.packageName = tasker.packageName;
        shadowOf(app.getPackageManager()).installPackage(tasker);
        click(editor, R.id.btChooseTask);
        // Installed without the run-tasks permission, it asks for external access and opens the
        // task app's preferences.
        assertEquals(app.getString(R.string.ext_access), ShadowToast.getTextOfLatestToast());
        assertEquals("net.dinglisch.android.tasker.ACTION_OPEN_PREFS", shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions("net.dinglisch.android.tasker.PERMISSION_RUN_TASKS");
        click(editor, R.id.btChooseTask);
        // With the permission, it starts a chooser for result, and the result's data string
        // becomes the task name.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("Backup")));
        idle();
        assertEquals(app.getString(R.string.chosen_task) + "Backup",
                ((TextView) editor.findViewById(R.id.tvChosenTask)).getText().toString());
        click(editor, R.id.tst_btn);
        // The test press broadcasts the task name in the task_name extra.
        assertEquals("Backup", broadcasts().get(broadcasts().size() - 1).getStringExtra("task_name"));
        click(editor, R.id.ok_btn);
        assertEquals("Backup", ((TaskerItem) saved("menu.json").children.get(0)).taskName);
    }

    @Test
    public void notificationItemCountsWalksAndReadsThePendingNotifications() throws Exception {
        // A created NLService lets the item reach pending notifications through the shadow.
        NLService service = Robolectric.buildService(NLService.class).create().get();
        Dialog editor = add(5);
        // Adding this kind at once asks the main activity for the notification-read permission.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(BtButActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("set_notification_read_perm", ask.getStringExtra("todo"));
        click(editor, R.id.tst_btn);
        // Before the listener is enabled the item still counts one. Walking on gives a sentence
        // with an empty sender and title, followed by the hint that the permission is not set.
        assertEquals("1 " + app.getString(R.string.notification_pending), last());
        click(editor, R.id.btNext);
        assertEquals("1 of 1 from . Title  " + app.getString(R.string.notification_not_set_permission), last());

        // Enabling the listener in secure settings, then posting one notification whose package is
        // not installed here.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        shadowOf(service).addActiveNotification("org.example.chat", 1, new Notification.Builder(app)
                .setContentTitle(new SpannableString("Lunch?")).setContentText("At noon").build());
        int said = spoken.size();
        click(editor, R.id.tst_btn); // a second press: the count is said once
        // Spoken grows by exactly one, so the second press speaks just the count.
        assertEquals(Arrays.asList(said + 1, "1 " + app.getString(R.string.notification_pending)), Arrays.asList(spoken.size(), last()));
        click(editor, R.id.btNext);
        // The sender reads as an unknown app, and the styled title is spoken as plain text.
        assertEquals("1 of 1 from Unknown App. Title  Lunch?", last());
        click(editor, R.id.btPlayPause);
        assertEquals("Text is At noon", last());
        click(editor, R.id.btNext);
        // Next past the last notification speaks the exit message.
        assertEquals(app.getString(R.string.notification_exit), last());
    }

    @Test
    public void callTextItemCallsOrTextsThePickedContact() throws Exception {
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            public boolean onCreate() { return true; }
            // Returns one row with a number and a name for every query, whatever URI is asked.
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
                cursor.addRow(new Object[]{"+15550100", "Ann"});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        Dialog editor = add(0);
        // Adding the call/text kind requests CALL_PHONE straight away.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        click(editor, R.id.btChooseContact);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Phone.CONTENT_URI, picker.intent.getData());
        // The picked URI ends in an id that the provider ignores, and its one row names the item
        // Call plus the contact name.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
        idle();
        assertEquals("Call Ann", ((EditText) editor.findViewById(R.id.name_edit_text)).getText().toString());
        click(editor, R.id.tst_btn);
        // Without the permission the test press speaks a message instead of calling.
        assertEquals(app.getString(R.string.calltext_item_no_permission), last());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        click(editor, R.id.tst_btn);
        // With both permissions granted the test press dials the picked number.
        assertEquals(Uri.parse("tel:+15550100"), shadowOf(app).getNextStartedActivity().getData());
        ((Spinner) editor.findViewById(R.id.spCallText)).setSelection(1);
        idle();
        // The text is long enough to go out as two parts, as the assertion below checks.
        String text = "On my way, the train is late again. " + "I will be there as soon as I can, and I will call you from the station when I am near. ".repeat(2);
        ((EditText) editor.findViewById(R.id.tvTextContent)).setText(text);
        // Registers a binder under isms so SmsManager can reach an SMS service in the test.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() { return new Binder(); } // the phone's SMS service
        }));
        click(editor, R.id.tst_btn);
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The parts joined back equal the whole text, so the split loses nothing.
        assertEquals(Arrays.asList("+15550100", 2, text), Arrays.asList(sms.getDestinationAddress(), sms.getParts().size(), String.join("", sms.getParts())));
        assertEquals(app.getString(R.string.calltext_item_text_sent), last());
        click(editor, R.id.ok_btn);
        CallTextItem item = (CallTextItem) saved("menu.json").children.get(0);
        // Choosing text in the spinner renamed the item to Text plus the contact name, and
        // call_text holds the TEXT constant.
        assertEquals(Arrays.asList("Text Ann", CallTextItem.TEXT), Arrays.asList(item.name, item.call_text));
    }
}
