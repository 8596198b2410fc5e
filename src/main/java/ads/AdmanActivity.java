/*
 * Runs one ad and then closes itself. onCreate counts launches in the "PreferencesFileKey"
 * preferences and refreshes the stored "UserContinent" on the first launch and every 50 launches
 * after that. It then builds an adman AdController with a default view, registers this activity
 * for its events and loads it. A completed adman ad ends the activity, while a FAILED or NONE
 * event starts an AdMob rewarded video instead. The completion, close, reward, load-failure and
 * left-application callbacks all end through dispatchAdStatus with "done_showing_ad", which
 * detaches the listener, unregisters the local "open_ad" receiver and calls finish().
 */
package ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelrorio.adman.AdController;
import com.pelrorio.adman.AdPlayer;
import com.pelrorio.adman.Region;
import com.pelrorio.adman.torvilin.AdEvent;
import com.alnevo.btbut.MainHandlerService;
import com.alnevo.btbutfree.R;

import java.util.Locale;

import locale.LocaleMaps;
import albezo.TtsRequests;
import state.GlobalState;
import tts.TtsRequest;

public class AdmanActivity extends AppCompatActivity implements RewardedVideoAdListener,
        AdEvent.AdListener {
    /**
     * Created in onCreate, which runs before onResume, onConfigurationChanged and onDestroy use
     * it.
     */
    private AdPlayer admanController;
    private GlobalState appState;
    /**
     * Shared by the ad callbacks, each of which overwrites it just before passing it to
     * dispatchAdStatus.
     */
    private String message;
    private AdCommandReceiver adReceiver;
    /**
     * Stays null until an adman FAILED or NONE event creates it in onAdEvent, so the
     * rewarded-video callbacks only run after that.
     */
    private RewardedVideoAd rewardedAd;
    Intent serviceIntent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int adsShownCount = 0;
        // The application object must be a GlobalState, or this cast throws ClassCastException.
        appState = (GlobalState) getApplicationContext();
        serviceIntent = new Intent(this, MainHandlerService.class);

        adReceiver = new AdCommandReceiver();
        // Unregistered in dispatchAdStatus when the status is done_showing_ad, or at destroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("open_ad"));

        // Launch counter: a stored 0 (first run) or 50 triggers a continent lookup and a reset to
        // 0, and the value is then incremented and saved. Stored values therefore run from 1 to
        // 50, and the lookup happens on launches 1, 51, 101 and so on.
        adsShownCount = appState.getSharedPreferences("PreferencesFileKey",
                Context.MODE_PRIVATE).getInt("AdsShownCount", 0);
        if (adsShownCount == 0 || adsShownCount >= 50) {
            String userContinent = "";
            LocaleMaps localeMaps = new LocaleMaps(this);
            // get country from network, falling back to the configured locale
            TelephonyManager telephonyManager = (TelephonyManager)
                    this.getSystemService(Context.TELEPHONY_SERVICE);
            // May be empty, in which case the device's configured locale supplies the country
            // instead.
            String country = telephonyManager.getNetworkCountryIso();
            if (country == null || country.equals("")) {
                Locale locale = null;

                // From Android N the configuration holds a locale list whose first entry is the
                // primary locale, and older releases expose only the single locale field.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = this.getResources().getConfiguration().getLocales().get(0);
                } else{
                    locale = this.getResources().getConfiguration().locale;
                }
                country = locale.getCountry();
                if (country == null || country.equals("")) {
                    // Last fallback for a configured locale with no region part, such as a
                    // language-only locale.
                    country = Locale.getDefault().getCountry();
                }
                // Locales give the country in upper case; the continent map is keyed in lower
                // case like the network country.
                country = country.toLowerCase(Locale.ROOT);
            }
            Log.d(TtsRequests.TAG, "continent " + localeMaps.continents.get(country));
            // The map gives null for a country it lacks, and a value is stored only when it is
            // non-null and non-empty, so a failed lookup keeps any continent saved earlier.
            userContinent = localeMaps.continents.get(country);
            if (userContinent != null && !userContinent.equals("")) {
                SharedPreferences.Editor edit = localeMaps.appState.getSharedPreferences("PreferencesFileKey",
                        Context.MODE_PRIVATE).edit();
                edit.putString("UserContinent", userContinent);
                edit.apply();
            }
            adsShownCount = 0;
        }

        adsShownCount++;
        SharedPreferences.Editor edit = appState.getSharedPreferences("PreferencesFileKey",
                Context.MODE_PRIVATE).edit();
        edit.putInt("AdsShownCount", adsShownCount);
        edit.apply();
        appState.getSharedPreferences("PreferencesFileKey",
                Context.MODE_PRIVATE).getString("UserContinent", "");

        Region adRegion = Region.GLOBAL;

        // initialize the adman player
        com.pelrorio.adman.AdRequest.AdRequestBuilder builder = new com.pelrorio.adman.AdRequest.AdRequestBuilder();
        builder.placementId = 0; // placement id
        builder.region = adRegion;
        com.pelrorio.adman.AdRequest admanRequest = builder.build();
        // The view module and this listener are attached before load() so that events from the
        // load reach onAdEvent.
        admanController = new AdController(this, admanRequest);
        com.pelrorio.adman.view.DefaultAdView view = new com.pelrorio.adman.view.DefaultAdView(this);
        admanController.addModule(view);

        admanController.addListener(this);
        admanController.load();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clears the global showing-ad flag even when the activity closes without any ad callback,
        // for example by the back key. The unregister below does nothing if dispatchAdStatus
        // already removed the receiver.
        appState.setShowingAd(false);
        admanController.removeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
    }

    /**
     * Non-static inner receiver, so it reaches admanController and the activity's strings,
     * registered in onCreate for local "open_ad" broadcasts.
     */
    final class AdCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"free".equals("sbh2")) {
                return;
            }
            String message = intent.getStringExtra("command");
            if (message != null) {
                if (message.equals("open")) {
                    admanController.click();
                    TtsRequests.sendRequest(context, TtsRequest.DETECT_LANGUAGE_ID,
                            getString(R.string.opening_ad), TextToSpeech.QUEUE_ADD);

                } else if (message.equals("stop")) {
                    dispatchAdStatus("done_showing_ad", getString(R.string.ad_killed));
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only when the activity handles the configuration change itself. Otherwise Android
        // recreates the activity, and onCreate runs again and counts another launch.
        super.onConfigurationChanged(newConfig);
        ((com.pelrorio.adman.view.ViewController) admanController.getModule("view")).restore();
    }

    @Override
    protected void onResume() {
        super.onResume();
        admanController.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void dispatchAdStatus(String status, String message) {
        if ("free".equals("sbh2")) {
            if (!message.equals("")) {
                TtsRequests.sendRequest(this, TtsRequest.DETECT_LANGUAGE_ID, message, TextToSpeech.QUEUE_ADD);
            }
            if ("showing_ad".equals(status)) {
                appState.setShowingAd(true);
            } else if ("done_showing_ad".equals(status)) {
                appState.setShowingAd(false);
            }
        }
        // The adman listener and the receiver are removed before finish(), so no later ad event or
        // broadcast reaches the closing activity.
        if (status.equals("done_showing_ad")) {
            admanController.removeListener(this);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
            finish();
        }
    }

    @Override
    public void onAdEvent(AdEvent event) {
        Log.d(TtsRequests.TAG, "onAdmanEvent: " + event.state.name());

        // STARTED maps to "showing_ad", and COMPLETED ends the activity with the finished message.
        // FAILED and NONE fall back to an AdMob rewarded video.
        if (event.state.equals(AdEvent.AdState.STARTED)) {
            dispatchAdStatus("showing_ad", "");
        } else if (event.state.equals(AdEvent.AdState.COMPLETED) ||
                event.state.equals(AdEvent.AdState.FAILED) ||
                event.state.equals(AdEvent.AdState.NONE)
                ) {
            if (event.state.equals(AdEvent.AdState.FAILED)
                    || event.state.equals(AdEvent.AdState.NONE)) {
                // initialize the mobile ads SDK once
                MobileAds.initialize(this, "YOUR_ADMOB_AD_UNIT_ID");
                // Use an activity context to get the rewarded video instance.
                rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
                rewardedAd.setRewardedVideoAdListener(this);

                // Loading is asynchronous, and its result arrives in onRewardedVideoAdLoaded or
                // onRewardedVideoAdFailedToLoad, both handled below.
                rewardedAd.loadAd("YOUR_ADMOB_AD_UNIT_ID",
                        new AdRequest.Builder().build());
            } else {
                message = getString(R.string.ad_finished);
                dispatchAdStatus("done_showing_ad", message);
            }

        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Shows the ad only when the instance reports it loaded; otherwise nothing happens and the
        // activity stays open.
        if (this.rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        message = "";
        dispatchAdStatus("done_showing_ad", message);
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Reward the user.
        appState.setAdsCountMax(20);
        message = getString(R.string.ad_finished);
        dispatchAdStatus("done_showing_ad", message);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        message = getString(R.string.ad_finished);
        dispatchAdStatus("done_showing_ad", message);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Leaving the app through the ad also ends the session, with no message.
        message = "";
        dispatchAdStatus("done_showing_ad", message);
    }

    /**
     * Opening and starting need no handling; the activity stays until one of the closing callbacks
     * fires.
     */
    @Override
    public void onRewardedVideoAdOpened() {

    }


    @Override
    public void onRewardedVideoStarted() {

    }

}
