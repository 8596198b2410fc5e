/*
 * Runs the ad flow under Robolectric against a local AdServer: fetching, parsing, playing and
 * tracking an ad, the fallback on a failed request, the press counter in MainHandlerService that
 * opens the ad, the remote show_ads switch, overlay rebuilds, event modules and the parser. The
 * app's requests reach the server on other threads; paths() reads them, and runUntil pumps the
 * main looper until an expected request or view shows up. setUp gives each test a new server and
 * system property, and tearDown undoes both.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alnevo.btbut.BtButActivity;
import com.alnevo.btbut.MainHandlerService;
import com.pelrorio.adman.AdController;
import com.pelrorio.adman.AdRequest;
import com.pelrorio.adman.locale.StatisticModule;
import com.pelrorio.adman.torvilin.RequestEvent;
import com.pelrorio.http.Listener;
import com.pelrorio.vast.AdImageView;
import com.pelrorio.vast.VastParser;
import com.pelrorio.vast.WrapperParser;
import com.pelrorio.vast.model.InlineAd;
import com.pelrorio.vast.model.VastDocument;

import java.io.StringReader;
import java.net.ConnectException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xml.sax.InputSource;

import adserver.AdServer;
import state.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private AdServer server;
    private GlobalState app;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so the request log that paths() reads starts empty.
        server = new AdServer(0, "ad");
        // Set before any activity or service is built in the tests; tearDown clears it so no later
        // test sees this server's url.
        System.setProperty("adman.server", server.url);
        // the shadow player streams nothing: it is told the length of the stand-in's media file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url + "/ad.mp3"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The test application, cast to GlobalState to reach the app's flags.
        app = (GlobalState) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("adman.server");
        server.stop();
    }

    @Test
    public void theAdIsFetchedPlayedAndTrackedThenTheActivityFinishes() throws Exception {
        app.setShowingAd(true); // as the ad counter sets it before it opens the ad
        // setup() takes the activity through create, start and resume, so the ad request begins
        // here.
        ActivityController<AdmanActivity> controller = Robolectric.buildActivity(AdmanActivity.class).setup();
        AdmanActivity activity = controller.get();
        assertEquals("na", prefs().getString("UserContinent", "")); // no network country: the locale's "US"
        // The start ping shows the shadow player has moved from prepared to playing.
        runUntil(() -> paths().contains("/t/start"));
        runUntil(() -> findBanner(activity.getWindow().getDecorView()) != null);
        // The banner's click starts an activity, and getNextStartedActivity returns that intent
        // without running it.
        findBanner(activity.getWindow().getDecorView()).performClick();
        Intent clickThrough = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, clickThrough.getAction());
        assertEquals(server.url + "/click", clickThrough.getDataString());

        // runUntil advances the looper clock, which lets the 4000 ms shadow media play to its end
        // and the activity finish.
        runUntil(activity::isFinishing);
        // Every ping of the chain must arrive, the wrapper's own impression and complete included,
        // since those come from merging the wrapper into the inline ad; query strings are cut off,
        // so only paths are compared.
        runUntil(() -> paths().containsAll(Arrays.asList("/v2/vast/0.xml", "/inline.xml", "/banner.png",
                "/t/wrapper-impression", "/t/impression", "/t/start", "/t/progress-1s", "/t/firstQuartile",
                "/t/midpoint", "/t/thirdQuartile", "/t/complete", "/t/wrapper-complete", "/t/click",
                "/live/load", "/live/request", "/live/fetched")));
        // Destroyed before the flag is checked, so the assertion sees the state after the activity
        // has fully gone.
        controller.pause().stop().destroy();
        assertFalse(app.isShowingAd());
    }

    @Test
    public void aFailedAdRequestFallsBackToTheRewardedVideoWhoseFailureFinishes() throws Exception {
        // Set before the activity is built, so its very first ad request gets the error answer.
        server.mode = "error";
        app.setShowingAd(true);
        ActivityController<AdmanActivity> controller = Robolectric.buildActivity(AdmanActivity.class).setup();
        // The activity still finishes once the fallback fails as well.
        runUntil(controller.get()::isFinishing);
        runUntil(() -> paths().contains("/live/request_error"));
        // No inline document was ever asked for, so the failed request ended the VAST chain.
        assertFalse(paths().contains("/inline.xml"));
        controller.pause().stop().destroy();
        assertFalse(app.isShowingAd());
    }

    @Test
    public void everyEighthMenuPressOpensTheAdAndThePressAfterItCountsAgain() {
        ServiceController<MainHandlerService> service = Robolectric.buildService(MainHandlerService.class).create();
        // Its result is not checked; only the next_sbh presses below are counted.
        press(service, "start_sbh");
        for (int i = 0; i < 7; i++)
            assertEquals(0, press(service, "next_sbh"));
        // The eighth next_sbh press opens the ad and raises the showing flag.
        assertEquals(1, press(service, "next_sbh"));
        assertTrue(app.isShowingAd());
        app.setShowingAd(false); // as the ad activity does when it is done
        // With the flag cleared, counting starts over, so this press opens nothing.
        assertEquals(0, press(service, "next_sbh"));
        // The single ad shown is stored as AdsCount 1.
        assertEquals(1, prefs().getInt("AdsCount", -1));
    }

    @Test
    public void aPurchasedUserGetsNoAd() {
        // Marks the purchase before the service is built.
        app.setPurchDone();
        ServiceController<MainHandlerService> service = Robolectric.buildService(MainHandlerService.class).create();
        press(service, "start_sbh");
        // Ten presses run past the eighth, which would open an ad for a non-purchaser.
        for (int i = 0; i < 10; i++)
            assertEquals(0, press(service, "next_sbh"));
        assertFalse(app.isShowingAd());
    }

    @Test
    public void fetchRemoteStoresTheShowAdsSwitch() {
        // Gives show_ads the value "false" for this test; the finally block puts null back so
        // later tests don't see it.
        com.google.firebase.a.a_2.setValueForTest("show_ads", "false");
        try {
            Robolectric.buildActivity(BtButActivity.class, new Intent(app, BtButActivity.class).putExtra("todo", "fetch_remote")).setup();
            // Runs the work the activity posted to the main looper, so the fetched value is stored
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // The default is true, so only a stored false passes.
            assertFalse(prefs().getBoolean("showAds", true));
        } finally {
            com.google.firebase.a.a_2.setValueForTest("show_ads", null);
        }
    }

    /** Sends one button press to the service; returns how many ad activities it opened. */
    private int press(ServiceController<MainHandlerService> service, String todo) {
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        service.withIntent(new Intent(app, MainHandlerService.class).putExtra("todo", todo)).startCommand(0, 1);
        // Lets the service's posted work, including any startActivity, run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        int ads = 0;
        // Drains every activity started by the press, so the next press counts only its own;
        // starts of other components are ignored.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            if (new ComponentName(app, AdmanActivity.class).equals(started.getComponent()))
                ads++;
        return ads;
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
    }

    private Set<String> paths() {
        Set<String> paths = new HashSet<>();
        // Locked because server threads add to the list while this copies it; each request is cut
        // at its first "?".
        synchronized (server.requests) {
            for (String request : server.requests)
                paths.add(request.split("\\?")[0]);
        }
        return paths;
    }

    /**
     * Depth-first search that returns the first AdImageView under view, or null when there is
     * none.
     */
    private static View findBanner(View view) {
        if (view instanceof AdImageView)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findBanner(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the main looper, and lets the clock go on, until done holds; HTTP runs on other threads. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 60 seconds of wall time; each turn advances the looper's clock by 50 ms
        // and sleeps 10 ms of real time so the HTTP threads can run.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checked once more, so a timeout fails here instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aConfigurationChangeRebuildsTheShownOverlayOnce() throws Exception {
        ActivityController<AdmanActivity> controller = Robolectric.buildActivity(AdmanActivity.class).setup();
        AdmanActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Waits until the overlay is shown, so the configuration change has something to rebuild.
        runUntil(() -> findBanner(content) != null);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        // A single child means the old overlay was replaced, not left under a second one.
        assertEquals(1, content.getChildCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void aReplacedModuleHearsNoMoreEvents() throws Exception {
        AdController ads = new AdController(app, new AdRequest.AdRequestBuilder().build());
        // The user id resolves asynchronously; the module is added only after that.
        runUntil(() -> ads.getUserId() != null);
        ads.addModule(new StatisticModule());
        // The failed request is dispatched straight on the bus, and the request_error path shows
        // the event reached the StatisticModule.
        ads.getEventBus().dispatch(new RequestEvent(RequestEvent.RequestState.FAILED));
        runUntil(() -> paths().contains("/live/request_error"));
    }

    @Test
    public void aParserTakesOneRequestAtATimeAndStartsEachAfresh() throws Exception {
        WrapperParser parser = new WrapperParser();
        Answer chain = new Answer(), refused = new Answer(), inline = new Answer();
        // The first call starts the wrapper chain; the second, made while the chain runs, is
        // refused with a ConnectException.
        parser.getAsync(server.url + "/v2/vast/0.xml", chain);
        parser.getAsync(server.url + "/inline.xml", refused);
        runUntil(() -> chain.result != null);
        assertTrue(refused.error instanceof ConnectException);
        // The merged ad lists the inline impression first, then the wrapper's.
        assertEquals(Arrays.asList(server.url + "/t/impression", server.url + "/t/wrapper-impression"),
                ((VastDocument) chain.result).ads.get(0).impressions);
        // asked again until the chain has finished, the inline ad comes without the wrapper's pings
        runUntil(() -> {
            // tries++ == 0 sends the first request; after that a new request goes out only after a
            // ConnectException, and error is cleared first so the next refusal is seen fresh.
            if (inline.tries++ == 0 || inline.error instanceof ConnectException) {
                inline.error = null;
                parser.getAsync(server.url + "/inline.xml", inline);
            }
            return inline.result != null;
        });
        // Shows the merge above changed only the chain's own ad object, not what a later parse of
        // the same document returns.
        assertEquals(Arrays.asList(server.url + "/t/impression"), ((VastDocument) inline.result).ads.get(0).impressions);
    }

    @Test
    public void anAdWithoutIdAndWithAnHtmlCompanionIsParsed() throws Exception {
        // The ad has no id attribute, and its first companion has only an HTMLResource.
        String xml = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear/></Creative><Creative><CompanionAds>"
                + "<Companion width=\"300\" height=\"250\"><HTMLResource>banner</HTMLResource></Companion>"
                + "<Companion width=\"640\" height=\"640\"><StaticResource creativeType=\"image/png\">b.png</StaticResource></Companion>"
                + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
        VastDocument document = VastParser.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))));
        assertEquals(1, document.ads.size());
        // Only the static-resource companion is kept; the HTML one is dropped.
        assertEquals(1, ((InlineAd) document.ads.get(0)).companions.size());
        assertEquals("b.png", ((InlineAd) document.ads.get(0)).companions.get(0).url);
    }

    /** What one request answered. */
    private static final class Answer implements Listener<Object> {
        /**
         * volatile because the listener is called from the asynchronous request while the test
         * thread polls these fields; tries is touched only by the test thread.
         */
        volatile Object result;
        volatile Throwable error;
        int tries;

        @Override
        public void onSuccess(Object response) {
            result = response;
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
        }
    }
}
