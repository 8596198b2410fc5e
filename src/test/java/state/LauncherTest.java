/*
 * Checks that the package's launch intent names PreferencesActivity and that the application
 * object is a GlobalState. It then starts that activity with the launch intent and expects its
 * settings list to hold at least one entry.
 */
package state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensTheSettingsList() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(PreferencesActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalState);

        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, launcher).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter count includes rows below the visible area, so this holds even if nothing
        // was laid out on screen.
        assertTrue(list.getAdapter().getCount() > 0);
    }
}
