/*
 * Runs BillingActivity against InAppBillingService, which is served through the shadow
 * application's bindService, so the activity talks to that service's binder. buy() walks one
 * purchase: setup and idle let the activity bind and send its intent-sender request. Then
 * BuyScreen, built from the started buy intent, finishes at once with a result, and that result is
 * passed to onActivityResult. answerPaidForTest sets whether the store reports the item as paid,
 * and it is reset after every test.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alnevo.btbutfree.R;
import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import state.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    /**
     * Purchase state is read through isPurchDone, backed by the purchDone key in the
     * PreferencesFileKey preferences.
     */
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();

    /** Serves the stand-in store for the intent BillingActivity binds, as the Play store would. */
    @Before
    public void bindStore() {
        // This intent is matched against the one the activity binds with, so the action and
        // package must stay the same as the activity's.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.buildService(InAppBillingService.class, bind).create().get().onBind(bind));
    }

    @After
    public void unpaidStore() {
        // Reset so a paid answer from one test does not carry into the next.
        InAppBillingService.answerPaidForTest(false);
    }

    /** Opens the purchase screen, lets the store answer the buy intent and hands its result back. */
    private ActivityController<BillingActivity> buy() {
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class).setup();
        // Idling lets the service connection callback run before the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        BillingActivity activity = controller.get();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The activity is expected to start the buy flow with request code 1001.
        assertEquals(1001, request.requestCode);
        Intent buyIntent = shadowOf(app).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(InAppBillingService.BuyScreen.class, buyIntent).setup().get();
        // BuyScreen answers and finishes during setup, so its result code and data are ready to
        // pass on.
        assertTrue(store.isFinishing());
        activity.onActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        return controller;
    }

    @Test
    public void unpaidPurchaseAndRestoreLeaveTheFullVersionLocked() {
        ActivityController<BillingActivity> controller = buy();
        assertTrue(controller.get().isFinishing());
        assertFalse(app.isPurchDone());
        assertNull(ShadowToast.getLatestToast());
        controller.pause().stop().destroy();
        // Destroying the activity unbinds its single service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // a second visit finds nothing to restore and asks for the purchase again
        BillingActivity again = Robolectric.buildActivity(BillingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isPurchDone());
        // Nothing is restored, so the second visit requests the buy intent again with the same
        // code.
        assertEquals(1001, shadowOf(again).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void aPaidAnswerRecordsThePurchaseAndIsRestoredLater() {
        InAppBillingService.answerPaidForTest(true);
        assertTrue(buy().get().isFinishing());
        assertTrue(app.isPurchDone());
        assertEquals(app.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());

        // on another device the store lists the bought item: it is restored without a new purchase
        app.getSharedPreferences("PreferencesFileKey", 0).edit().remove("purchDone").commit();
        BillingActivity restore = Robolectric.buildActivity(BillingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isPurchDone());
        assertTrue(restore.isFinishing());
        assertEquals(app.getString(R.string.restored_full_version), ShadowToast.getTextOfLatestToast());
        // A restore finishes with no buy request sent at all.
        assertNull(shadowOf(restore).getLastIntentSenderRequest());
    }
}
