/*
 * Robolectric tests that step through the welcome pager with its next and skip buttons and check
 * what each page shows. Each test instance builds and sets up a fresh activity, so a test reaches
 * page n by clicking next n times from the first page. The remapping page reads the shared
 * application state live: changing flags on the application updates it with no click. That test
 * also checks that leaving the screen stops the updates and sends the service a test-mode command.
 * The last test checks that the redial page's button hands the permission request to the main
 * activity.
 */
package init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevo.btbut.BtButActivity;
import com.alnevo.btbutfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import state.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The application is the app's own state class, and setting its connection and remapping flags
     * is how these tests change what a page displays.
     */
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    /**
     * setup takes the activity through create, start and resume, so the first page is already
     * showing when a test body begins.
     */
    private final ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
    private final WelcomeActivity activity = controller.get();

    private void next() {
        activity.findViewById(R.id.btn_next).performClick();
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void everyPageShowsWithItsColoursAndNextFinishesOnTheLast() {
        // Index 0 stands for the first page, which has no marker view to look for; entries 1 to 4
        // are views that exist only on those pages, so finding one proves the pager moved.
        int[] pageViews = {0, R.id.tvIcon_enrem, R.id.tvIcon_voiced, R.id.tvIcon_redial, R.id.tvIcon_fst};
        int[] active = activity.getResources().getIntArray(R.array.array_dot_active);
        int[] buttons = activity.getResources().getIntArray(R.array.array_buttons);
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.layoutDots);
        // On every page the dot row must still hold one dot per page, and the dot at the current
        // index must take that page's colour from the active-dot array. On pages after the first,
        // the next button must take the colour at the same index of the buttons array.
        for (int page = 0; page < pageViews.length; page++) {
            if (page > 0) {
                next();
                assertNotNull(activity.findViewById(pageViews[page]));
                assertEquals(buttons[page], ((Button) activity.findViewById(R.id.btn_next)).getCurrentTextColor());
            }
            assertEquals(pageViews.length, dots.getChildCount());
            assertEquals(active[page], ((TextView) dots.getChildAt(page)).getCurrentTextColor());
        }
        // On the last page (index 4) the next button shows the start label instead of next.
        assertEquals(activity.getString(R.string.start), text(R.id.btn_next).getText().toString());
        // back goes one page back; next on the last page finishes
        activity.findViewById(R.id.btn_skip).performClick();
        // After the first page btn_skip acts as back, so from index 4 it returns to the redial
        // page at index 3.
        assertNotNull(activity.findViewById(R.id.tvIcon_redial));
        next();
        // One next returns to the last page without finishing; only a next pressed on the last
        // page finishes the activity.
        assertFalse(activity.isFinishing());
        next();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipOnTheFirstPageFinishes() {
        // On the first page the same button skips the whole welcome screen.
        activity.findViewById(R.id.btn_skip).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remappingPageFollowsConnectionAndRemappingLive() {
        // One click reaches the remapping page at index 1.
        next();
        TextView conn = text(R.id.tvHeadsetConn);
        TextView remap = text(R.id.tvRemEn);
        // With nothing connected, the connection line starts hidden.
        assertEquals(View.GONE, conn.getVisibility());
        app.setHeadsetConnected(true);
        app.setA2DPConnected(true);
        // These flag changes update the page with no click or refresh, so the page must be
        // listening to the shared state.
        assertEquals(View.VISIBLE, conn.getVisibility());
        assertEquals(activity.getString(R.string.slide_bluetooth_conn), conn.getText().toString());
        assertEquals(activity.getString(R.string.slide_rem_dis), remap.getText().toString());
        app.setButtonRemapping(true);
        assertEquals(activity.getString(R.string.slide_rem_enb), remap.getText().toString());
        // With remapping on, the page's icon also turns orange.
        assertEquals(activity.getResources().getColor(R.color.buttons_orange), text(R.id.tvIcon_enrem).getCurrentTextColor());

        // leaving releases the listener and turns the service's test mode off
        controller.pause().stop().destroy();
        // After destroy, a remapping change no longer reaches the label, which keeps the enabled
        // text.
        app.setButtonRemapping(false);
        assertEquals(activity.getString(R.string.slide_rem_enb), remap.getText().toString());
        assertEquals("disable_test_mode", shadowOf(app).getNextStartedService().getStringExtra("todo"));
    }

    @Test
    public void redialButtonStartsThePermissionFlow() {
        // Three clicks reach index 3, the redial page.
        next();
        next();
        next();
        Button grant = (Button) activity.findViewById(R.id.btSetRedial);
        assertEquals(View.VISIBLE, grant.getVisibility());
        grant.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BtButActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("set_redial_remapping_perm", started.getStringExtra("todo"));
    }
}
