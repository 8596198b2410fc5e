/*
 * Robolectric tests for compHwActivity in both network states. With the default shadow
 * connectivity, the activity loads the free compatibility page in its WebView with JavaScript
 * enabled and shows no toast, and its buy button starts BillingActivity. With no active network,
 * it shows only the no-internet toast and loads nothing.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.alnevo.btbutfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import billing.BillingActivity;

@RunWith(RobolectricTestRunner.class)
public class CompHwActivityTest {
    @Test
    public void onlineThePageLoadsWithScriptsAndBuyOpensThePurchase() {
        compHwActivity activity = Robolectric.buildActivity(compHwActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.wv_comp_hw);
        // Only the path and query suffix is checked, so the host part of the loaded URL does not
        // affect this test.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/showCompatibleHW.php?v=free"));
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.btBuyFullVersion).performClick();
        assertEquals(BillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineOnlyTheToastShows() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The network is cleared before buildActivity(...).setup(), because the toast is expected
        // as soon as setup returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        compHwActivity activity = Robolectric.buildActivity(compHwActivity.class).setup().get();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.wv_comp_hw)).getLastLoadedUrl());
    }
}
