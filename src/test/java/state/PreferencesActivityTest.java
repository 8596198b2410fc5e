/*
 * Tests the settings screen through its preference fragment. start builds the activity through
 * resume and fetches the fragment placed at android.R.id.content. click performs a preference
 * click and takes the next activity start recorded by the shadow application. Each test writes the
 * preferences file or app flags before start, because those values shape what the screen shows.
 * Only the first test leaves FirstRun unset, so that the wizard path runs.
 */
package state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.alnevo.btbut.BtButActivity;
import com.alnevo.btbut.MainHandlerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import init.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * prefs is the PreferencesFileKey file of this same application object. The tests write it
     * before start and read it back after.
     */
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("PreferencesFileKey", 0);
    private PreferencesActivity activity;
    private PreferenceFragment fragment;

    private void start() {
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the entry as the list does and returns the activity it opened. */
    private Intent click(String key) {
        // findPreference gives null for a key that is not on the screen, and the next line would
        // then throw.
        Preference p = fragment.findPreference(key);
        p.performClick(fragment.getPreferenceScreen());
        // Null if the click started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsWizardAndHintThenEntriesOpenTheirScreens() {
        start();
        // On the first run the wizard must be the start taken first, the hint dialog must carry
        // the configuration instructions, FirstRun must be stored as false and MainHandlerService
        // must have been started.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.alnevo.btbutfree.R.string.config_instr), shadowOf(hint).getMessage());
        assertFalse(prefs.getBoolean("FirstRun", true));
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> MainHandlerService.class.getName().equals(i.getComponent().getClassName())));

        String[][] entries = {{"prefInfo", "info"}, {"prefShare", "share"}, {"prefGetFull", "get_full"},
                {"prefTest", "test"}, {"TaskerTask1", "tasker1"}, {"TaskerTask2", "tasker2"}};
        for (String[] e : entries) {
            Intent i = click(e[0]);
            assertEquals(BtButActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(e[1], i.getStringExtra("todo"));
        }
        assertEquals("pelmeto.MenuActivity", click("prefMenu").getComponent().getClassName());
        Intent voices = click("prefVoices");
        assertEquals("albezo.TTSChooserActivity", voices.getComponent().getClassName());
        assertEquals("set_engine", voices.getStringExtra("todo"));
        // buyBut exists here because no purchase was recorded in this test. The purchased test
        // expects it to be absent.
        assertEquals("ads.compHwActivity", click("buyBut").getComponent().getClassName());
    }

    @Test
    public void purchasedUserGetsFullOptionsWithoutBuyEntry() {
        // FirstRun false skips the wizard, and setPurchDone comes before start so the screen is
        // built in the purchased state.
        prefs.edit().putBoolean("FirstRun", false).commit();
        app.setPurchDone();
        start();
        assertTrue(fragment.findPreference("AutoEnableRemapping").isEnabled());
        assertNull(fragment.findPreference("buyBut"));
        // sdk 35: the notification switch is not offered, and resuming must not need it
        assertNull(fragment.findPreference("ShowNotification"));
    }

    @Test
    public void chosenTaskShowsInSummaryAndRedialStaysOffWithoutPermissions() {
        // commit writes synchronously, so these values are stored before start reads them.
        prefs.edit().putBoolean("FirstRun", false).putString("TaskerTask1", "Backup")
                .putBoolean("enableRedialRemap", true).commit();
        // Only READ_CALL_LOG is granted, and the stored true for enableRedialRemap is still
        // expected to come back unchecked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        start();
        // A stored task name appears in the summary. The unset second task shows the choose_task2
        // string instead.
        assertEquals("Task 1 set to Backup", fragment.findPreference("TaskerTask1").getSummary().toString());
        assertEquals(app.getString(com.alnevo.btbutfree.R.string.choose_task2),
                fragment.findPreference("TaskerTask2").getSummary().toString());
        assertFalse(((android.preference.CheckBoxPreference) fragment.findPreference("enableRedialRemap")).isChecked());
        assertFalse(fragment.findPreference("RedialRemap").isEnabled());
    }

    @Test
    public void tickingRedialRemapAsksForPermissionAndAddsDummyWhileRemapping() {
        prefs.edit().putBoolean("FirstRun", false).commit();
        app.setButtonRemapping(true);
        start();
        // Drops the starts made during setup, so the clicks below see only their own intents.
        shadowOf(app).clearNextStartedActivities();
        // the latest start comes first
        assertEquals("set_dummy", click("enableRedialRemap").getStringExtra("todo"));
        assertEquals("set_redial_remapping_perm", shadowOf(app).getNextStartedActivity().getStringExtra("todo"));
        // A second tick reverses the first and sends remove_dummy.
        assertEquals("remove_dummy", click("enableRedialRemap").getStringExtra("todo"));
        assertEquals("reset_dummy", click("RedialRemapCompat").getStringExtra("todo"));
    }
}
