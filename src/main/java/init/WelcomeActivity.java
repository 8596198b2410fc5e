package init;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.joanzapata.android.iconify.Iconify;
import com.alnevo.btbut.BtButActivity;
import com.alnevo.btbut.MainHandlerService;
import com.alnevo.btbutfree.R;

import java.util.Locale;

import handlers.VolumeButtonObserver;
import pelmeto.MenuActivity;
import pelmeto.MenuGroup;

import albezo.TTSChooserActivity;

import state.GlobalState;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Receives "welcomeInitData" local broadcasts for as long as the activity exists; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private DataReceiver dataReceiver;
    private ViewPager viewPager;
    private SlidePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt on every updateDots call, one bullet TextView per slide, so its length always equals
     * slideLayouts.length.
     */
    private TextView[] dots;
    /**
     * Layout resource ids in display order; the pager position indexes this array, and the
     * slide-type checks compare against its entries rather than against positions.
     */
    private int[] slideLayouts;
    private Button skipButton;
    private Button nextButton;
    /**
     * Last page passed to onPageSelected; it starts at 0 and lets onResume know which slide's
     * status icon to refresh.
     */
    private int currentPage;
    /**
     * Stays null until the headset-check slide is first selected, so the cleanup code checks for
     * null or catches the exception.
     */
    private VolumeButtonObserver headsetTester;
    /**
     * Set only when the remapping slide is selected, so it can still be null when onDestroy or the
     * next page change tries to unregister.
     */
    private SharedPreferences prefs;
    /**
     * Rebuilt each time the remapping slide is selected, and always unregistered before the next
     * slide's setup.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private Context context;
    private GlobalState globalState;
    private Intent serviceIntent;
    /**
     * Holds the saved language code, or "default" when no language has been chosen.
     */
    String language;

    /**
     * makes dots at bottom and  highlight the current slide's page number
     * @param page	current page number
     */
    private void updateDots(int page) {
        // Clears and recreates every bullet, then colors only the current one. For example, page 2
        // of 5 gives five bullets tinted with inactive color index 2, and bullet 2 tinted with
        // active color index 2. Both color arrays must therefore have at least as many entries as
        // there are slides.
        int maxDots = slideLayouts.length;
        dots = new TextView[maxDots];

        int[] dotsActiveColorsArray = getResources().getIntArray(R.array.array_dot_active);
        int[] dotsInactiveColorsArray = getResources().getIntArray(R.array.array_dot_inactive);

        // Old bullets have to be removed first, or each page change would add another full row.
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // The inactive color is taken from the current page's index, so the whole row changes
            // shade from slide to slide.
            dots[i].setTextColor(dotsInactiveColorsArray[page]);
            dotsLayout.addView(dots[i]);
        }

        // The length check keeps an empty slide list from indexing dots[page].
        if (dots.length > 0) dots[page].setTextColor(dotsActiveColorsArray[page]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The context, service intent and GlobalState are set up before anything that uses them,
        // including the receiver and the page listener.
        super.onCreate(savedInstanceState);

        context = this;
        serviceIntent = new Intent(this, MainHandlerService.class);
        // The cast relies on the application object being a GlobalState, which holds the TTS,
        // menu, voice and connection state the slides show.
        this.globalState = (GlobalState) getApplicationContext();

        dataReceiver = new DataReceiver();
        // The receiver is registered before the UI is built, so button reports that arrive during
        // setup are already delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, new IntentFilter("welcomeInitData"));

        // This local variable hides the prefs field and reads a different preferences file
        // ("PREFS") from the one the remapping slide watches ("PreferencesFileKey").
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        language = prefs.getString("language", "default");
        // When a language is saved, the locale is set on the base resources before setContentView,
        // so the layouts and strings inflate in that language.
        if (!language.equals("default")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.activity_welcome);

        // Chooses the slide sequence. The first list has eight slides, adding the TTS, menu and
        // headset-check steps; the second has five. All later logic looks up each slide by its
        // layout id, so it works with either list.
        if ("free".equals("sbh2")) {
            slideLayouts = new int[]{R.layout.welcome_slide_explain_sbh, R.layout.welcome_slide_set_tts, R.layout.welcome_slide_set_menu, R.layout.welcome_slide_enableremap, R.layout.welcome_slide_check_headset, R.layout.welcome_slide_set_voicedial, R.layout.welcome_slide_set_redial, R.layout.welcome_slide_moreonthego};
        } else {
            slideLayouts = new int[]{R.layout.welcome_slide_explain_sbh, R.layout.welcome_slide_enableremap, R.layout.welcome_slide_set_voicedial, R.layout.welcome_slide_set_redial, R.layout.welcome_slide_moreonthego};
        }
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);
        // Draws the dots for the first slide before the pager is attached, because the page
        // listener only redraws them when the selected page changes.
        updateDots(0);
        pagerAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as "previous". From page 2 it goes to page 1; from page 0 the target is
                // -1, which fails the range check and closes the walkthrough.
                int current = viewPager.getCurrentItem() - 1;
                if (current >= 0 && current < slideLayouts.length) {
                    // move to previous screen
                    viewPager.setCurrentItem(current);
                } else {
                    // Closing here runs onDestroy, which turns test mode off.
                    finish();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the last page (index 4 in the five-slide list) the target is 5, which
                // equals the slide count, so the activity finishes, matching the "start" label
                // shown there.
                int current = viewPager.getCurrentItem() + 1;
                if (current < slideLayouts.length) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * disables test mode and unregisters listeners
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Test mode is always turned off on exit, even if the user leaves from the headset-check
        // slide where it was turned on.
        serviceIntent.putExtra("todo", "disable_test_mode");
        startService(serviceIntent);

        // Each unregister has its own try block, so a null headsetTester or prefs does not stop
        // the remaining cleanup.
        try {
            headsetTester.unregister();
        } catch (Exception ignored) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        } catch (Exception ignored) {
        }
        try {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        } catch (Exception ignored) {
        }

    }

    /**
     * called when the activity is resumed. refreshes the current slide's status icon when coming back from the settings screens
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only the current slide is checked, because returning from TTSChooserActivity,
        // MenuActivity or BtButActivity can change just the state that slide shows. The icon turns
        // orange when the step is done and grey when it is not.
        if (slideLayouts[currentPage] == R.layout.welcome_slide_set_tts) {
            TextView icon = (TextView) findViewById(R.id.tvIcon_tts);
            if (this.globalState.getTtsRoot().entries.size() > 0) {
                icon.setTextColor(getResources().getColor(R.color.buttons_orange));
            } else {
                icon.setTextColor(getResources().getColor(R.color.buttons_grey));
            }
        }

        if (slideLayouts[currentPage] == R.layout.welcome_slide_set_menu) {
            TextView icon = (TextView) findViewById(R.id.tvIcon_menu);
            MenuGroup mg = this.globalState.getMenuData();
            

            if (mg.children.size() > 0) {
                icon.setTextColor(getResources().getColor(R.color.buttons_orange));
            } else {
                icon.setTextColor(getResources().getColor(R.color.buttons_grey));
            }
        }

        if (slideLayouts[currentPage] == R.layout.welcome_slide_set_redial) {
            TextView icon = (TextView) findViewById(R.id.tvIcon_redial);
            Button grantRedialButt = (Button) findViewById(R.id.btSetRedial);
            // All three call-log and outgoing-call permissions must be granted before the grant
            // button is hidden; if any one is missing, the button is shown again.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                grantRedialButt.setVisibility(View.GONE);
                icon.setTextColor(getResources().getColor(R.color.buttons_orange));
            } else {
                grantRedialButt.setVisibility(View.VISIBLE);
                icon.setTextColor(getResources().getColor(R.color.buttons_grey));
            }
        }

        if (slideLayouts[currentPage] == R.layout.welcome_slide_set_voicedial) {
            TextView icon = (TextView) findViewById(R.id.tvIcon_voiced);
            if (this.globalState.isInitVoiceCommand()) {
                icon.setTextColor(getResources().getColor(R.color.buttons_orange));
            } else {
                icon.setTextColor(getResources().getColor(R.color.buttons_grey));
            }

        }
    }

    // view pager change listener
    ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int page) {

            try {

                int[] arrayButtonsColorsArray = getResources().getIntArray(R.array.array_buttons);
                String todo;
                // changing the page will update dots
                updateDots(page);
                // moved page to and save page
                currentPage = page;
                // clean up previous listeners
                try {
                    // Removes the remapping slide's listener so its callbacks no longer update
                    // labels that may belong to a destroyed page; when nothing was registered yet,
                    // the exception is ignored.
                    prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
                } catch (Exception ignored) {
                }
                // Headset button observation runs only while the headset-check slide is showing.
                if (headsetTester != null && VolumeButtonObserver.isRegistered()) {
                    headsetTester.unregister();
                }


                if (slideLayouts[page] == R.layout.welcome_slide_moreonthego) {
                    nextButton.setText(getString(R.string.start));
                    skipButton.setText(getString(R.string.prev));
                    skipButton.setVisibility(View.VISIBLE);
                    todo = "disable_test_mode";
                } else if (slideLayouts[page] == R.layout.welcome_slide_explain_sbh) {
                    nextButton.setText(getString(R.string.next));
                    skipButton.setText(getString(R.string.skip));
                    skipButton.setVisibility(View.VISIBLE);
                    todo = "disable_test_mode";
                } else if (slideLayouts[page] == R.layout.welcome_slide_set_tts) {
                    // button opens the TTS engine chooser
                    Button setTTSButt = (Button) findViewById(R.id.btSetTTS);
                    // The click listener is attached on each selection because the slide's views
                    // can be recreated by the adapter; the new task flag is set because the intent
                    // is started through the stored context.
                    setTTSButt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, TTSChooserActivity.class);
                            intent.putExtra("todo", "set_engine");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                    nextButton.setText(getString(R.string.next));
                    skipButton.setText(getString(R.string.prev));
                    skipButton.setVisibility(View.VISIBLE);
                    todo = "disable_test_mode";
                } else if (slideLayouts[page] == R.layout.welcome_slide_set_menu) {
                    // button opens the menu settings
                    Button setMenuButt = (Button) findViewById(R.id.btSetMenu);
                    setMenuButt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, MenuActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                    nextButton.setText(getString(R.string.next));
                    skipButton.setText(getString(R.string.prev));
                    skipButton.setVisibility(View.VISIBLE);
                    todo = "disable_test_mode";
                } else if (slideLayouts[page] == R.layout.welcome_slide_set_redial) {
                    Button grantRedialButt = (Button) findViewById(R.id.btSetRedial);
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                        grantRedialButt.setVisibility(View.GONE);
                    } else {
                        grantRedialButt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, BtButActivity.class);
                                intent.putExtra("todo", "set_redial_remapping_perm");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        });
                    }
                    nextButton.setText(getString(R.string.next));
                    skipButton.setText(getString(R.string.prev));
                    skipButton.setVisibility(View.VISIBLE);
                    todo = "disable_test_mode";
                } else if (slideLayouts[page] == R.layout.welcome_slide_check_headset) {
                    // listen for headset buttons and switch the service to test mode
                    headsetTester = VolumeButtonObserver.getInstance();
                    // The observer is switched into a mode tied to this activity's context before
                    // it is registered; it is undone by the unregister calls on the next page
                    // change and in onDestroy.
                    headsetTester.setContextMode(context, 1);
                    headsetTester.register();
                    // The only slide that asks the service for test mode, the mode in which it
                    // reports button presses that DataReceiver displays.
                    todo = "enable_test_mode";
                    nextButton.setText(getString(R.string.next));
                    skipButton.setText(getString(R.string.prev));
                    skipButton.setVisibility(View.VISIBLE);
                } else if (slideLayouts[page] == R.layout.welcome_slide_final_old) {
                    nextButton.setText(getString(R.string.start));
                    skipButton.setText(getString(R.string.prev));
                    skipButton.setVisibility(View.VISIBLE);
                    todo = "disable_test_mode";
                } else if (slideLayouts[page] == R.layout.welcome_slide_enableremap) {
                    final TextView tvHeadsetConn = (TextView) findViewById(R.id.tvHeadsetConn);
                    final TextView tvRemEn = (TextView) findViewById(R.id.tvRemEn);
                    final TextView iconEnrem = (TextView) findViewById(R.id.tvIcon_enrem);

                    // This preferences file carries the connection and remapping flags whose keys
                    // the listener below handles.
                    prefs = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
                    // Each handled key recomputes the labels from GlobalState, not from the
                    // changed preference value. A wired or Bluetooth connection fills the
                    // connection label. Remapping on shows the enabled text in orange; remapping
                    // off shows the disabled text in grey only while a headset is connected, and
                    // otherwise hides it.
                    prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                            // A wired disconnect hides only the connection label and leaves the
                            // remapping label as it was.
                            if (key.equals("wiredConnected")) {
                                if (globalState.isWiredConnected()) {
                                    tvHeadsetConn.setText(getString(R.string.slide_wired_conn));
                                    tvHeadsetConn.setVisibility(View.VISIBLE);

                                    if (globalState.isButtonRemapping()) {
                                        tvRemEn.setText(getString(R.string.slide_rem_enb));
                                        tvRemEn.setTextColor(getResources().getColor(R.color.buttons_orange));
                                        tvRemEn.setVisibility(View.VISIBLE);
                                        iconEnrem.setTextColor(getResources().getColor(R.color.buttons_orange));
                                    } else {
                                        // Because && binds tighter than ||, this reads as
                                        // (Bluetooth headset and A2DP both connected) or wired
                                        // connected.
                                        if (globalState.isHeadsetConnected() && globalState.isA2DPConnected() || globalState.isWiredConnected()) {
                                            tvRemEn.setText(getString(R.string.slide_rem_dis));
                                            tvRemEn.setTextColor(getResources().getColor(R.color.buttons_grey));
                                            tvRemEn.setVisibility(View.VISIBLE);
                                            iconEnrem.setTextColor(getResources().getColor(R.color.buttons_grey));
                                        } else {
                                            tvRemEn.setVisibility(View.GONE);
                                        }
                                    }

                                    Iconify.addIcons(tvRemEn);

                                } else {
                                    tvHeadsetConn.setText(" ");
                                    tvHeadsetConn.setVisibility(View.GONE);
                                }
                            }

                            // Bluetooth counts as connected only when both the headset and A2DP
                            // profiles report connected; either key changing triggers the same
                            // recheck.
                            if (key.equals("HeadsetConnected") || key.equals("A2DPConnected")) {
                                if (globalState.isHeadsetConnected() && globalState.isA2DPConnected()) {
                                    tvHeadsetConn.setText(getString(R.string.slide_bluetooth_conn));
                                    tvHeadsetConn.setVisibility(View.VISIBLE);

                                    if (globalState.isButtonRemapping()) {
                                        tvRemEn.setText(getString(R.string.slide_rem_enb));
                                        tvRemEn.setTextColor(getResources().getColor(R.color.buttons_orange));
                                        tvRemEn.setVisibility(View.VISIBLE);
                                        iconEnrem.setTextColor(getResources().getColor(R.color.buttons_orange));
                                    } else {
                                        if (globalState.isHeadsetConnected() && globalState.isA2DPConnected() || globalState.isWiredConnected()) {
                                            tvRemEn.setText(getString(R.string.slide_rem_dis));
                                            tvRemEn.setTextColor(getResources().getColor(R.color.buttons_grey));
                                            tvRemEn.setVisibility(View.VISIBLE);
                                            iconEnrem.setTextColor(getResources().getColor(R.color.buttons_grey));
                                        } else {
                                            tvRemEn.setVisibility(View.GONE);
                                        }
                                    }

                                    Iconify.addIcons(tvRemEn);

                                } else {
                                    tvHeadsetConn.setText(" ");
                                    tvHeadsetConn.setVisibility(View.GONE);
                                }
                            }

                            // A change to the remapping flag updates only the remapping label and
                            // icon, never the connection label.
                            if (key.equals("ButtonRemapping")) {
                                if (globalState.isButtonRemapping()) {
                                    tvRemEn.setText(getString(R.string.slide_rem_enb));
                                    tvRemEn.setTextColor(getResources().getColor(R.color.buttons_orange));
                                    tvRemEn.setVisibility(View.VISIBLE);
                                    iconEnrem.setTextColor(getResources().getColor(R.color.buttons_orange));
                                } else {
                                    if (globalState.isHeadsetConnected() && globalState.isA2DPConnected() || globalState.isWiredConnected()) {
                                        tvRemEn.setText(getString(R.string.slide_rem_dis));
                                        tvRemEn.setTextColor(getResources().getColor(R.color.buttons_grey));
                                        tvRemEn.setVisibility(View.VISIBLE);
                                        iconEnrem.setTextColor(getResources().getColor(R.color.buttons_grey));
                                    } else {
                                        tvRemEn.setVisibility(View.GONE);
                                    }
                                }
                                Iconify.addIcons(tvRemEn);
                            }
                        }
                    };


                    // register shared preference change listener
                    prefs.registerOnSharedPreferenceChangeListener(prefsListener);

                    // Sets the starting state once after registering, because the listener only
                    // fires on later changes. Wired takes priority over Bluetooth when both are
                    // connected.
                    if (globalState.isWiredConnected()) {
                        tvHeadsetConn.setText(getString(R.string.slide_wired_conn));
                        tvHeadsetConn.setVisibility(View.VISIBLE);
                    } else if (globalState.isHeadsetConnected() && globalState.isA2DPConnected()) {
                        tvHeadsetConn.setText(getString(R.string.slide_bluetooth_conn));
                        tvHeadsetConn.setVisibility(View.VISIBLE);
                    } else {
                        tvHeadsetConn.setText(" ");
                        tvHeadsetConn.setVisibility(View.GONE);
                    }

                    // Same rule as in the listener: orange when enabled, grey when disabled while
                    // a headset is connected, hidden when no headset is connected.
                    if (globalState.isButtonRemapping()) {
                        tvRemEn.setText(getString(R.string.slide_rem_enb));
                        tvRemEn.setTextColor(getResources().getColor(R.color.buttons_orange));
                        tvRemEn.setVisibility(View.VISIBLE);
                        iconEnrem.setTextColor(getResources().getColor(R.color.buttons_orange));
                    } else {
                        if (globalState.isHeadsetConnected() && globalState.isA2DPConnected() || globalState.isWiredConnected()) {
                            tvRemEn.setText(getString(R.string.slide_rem_dis));
                            tvRemEn.setTextColor(getResources().getColor(R.color.buttons_grey));
                            tvRemEn.setVisibility(View.VISIBLE);
                            iconEnrem.setTextColor(getResources().getColor(R.color.buttons_grey));
                        } else {
                            tvRemEn.setVisibility(View.GONE);
                        }
                    }
                    Iconify.addIcons(tvRemEn);
                    
                    todo = "disable_test_mode";

                } else {
                    todo = "disable_test_mode";
                }
                // Every page selection sends a command, so leaving the headset-check slide always
                // switches test mode off again.
                serviceIntent.putExtra("todo", todo);
                startService(serviceIntent);

                // The color array is indexed by page, so it needs at least one entry per slide.
                nextButton.setTextColor(arrayButtonsColorsArray[page]);// next pagination button is at end
                skipButton.setTextColor(arrayButtonsColorsArray[page]);// back pagination button

            } catch (Exception e) {
                // The second log line repeats the page and layout id, so the failing slide can be
                // identified in crash reports.
                FirebaseCrash.log("welcome init crashed 1 " + e.toString());
                FirebaseCrash.log("welcome init crashed 2 pos=" + Integer.toString(page) + " lay=" + Integer.toString(slideLayouts[page]));
            }
        }
    };

    /**
     * Inflates one slide per position on demand and returns the inflated view itself as the page
     * key.
     */
    public final class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The inflater comes from the activity's system service, so slides inflate with the
            // locale set in onCreate.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View slideView = inflater.inflate(slideLayouts[position], container, false);
            // The view is added to the container before the lookups below, because findViewById
            // searches the activity's view hierarchy and can only reach the slide's views once
            // they are attached.
            container.addView(slideView);

            // Each matching branch runs Iconify over the slide's labels so their icon markup is
            // rendered, and colors the status icon from GlobalState in the same way onResume does.
            if (slideLayouts[position] == R.layout.welcome_slide_moreonthego) {
                TextView icon = (TextView) findViewById(R.id.tvIcon_fst);
                Iconify.addIcons(icon);
                icon.setTextColor(getResources().getColor(R.color.buttons_orange));
            }

            if (slideLayouts[position] == R.layout.welcome_slide_set_tts) {
                TextView icon = (TextView) findViewById(R.id.tvIcon_tts);
                Iconify.addIcons(icon);

                if (globalState.getTtsRoot().entries.size() > 0) {
                    icon.setTextColor(getResources().getColor(R.color.buttons_orange));
                } else {
                    icon.setTextColor(getResources().getColor(R.color.buttons_grey));
                }

            }

            if (slideLayouts[position] == R.layout.welcome_slide_set_menu) {

                TextView icon = (TextView) findViewById(R.id.tvIcon_menu);
                Iconify.addIcons(icon);

                MenuGroup mg = globalState.getMenuData();
                

                if (mg.children.size() > 0) {
                    icon.setTextColor(getResources().getColor(R.color.buttons_orange));
                } else {
                    icon.setTextColor(getResources().getColor(R.color.buttons_grey));
                }

            }

            if (slideLayouts[position] == R.layout.welcome_slide_enableremap) {
                TextView icon = (TextView) findViewById(R.id.tvIcon_enrem);
                Iconify.addIcons(icon);
            }

            if (slideLayouts[position] == R.layout.welcome_slide_set_voicedial) {
                TextView icon = (TextView) findViewById(R.id.tvIcon_voiced);
                Iconify.addIcons(icon);
                TextView desc = (TextView) findViewById(R.id.tvSlideSetvoicedialDesc);
                Iconify.addIcons(desc);

                if (globalState.isInitVoiceCommand()) {
                    icon.setTextColor(getResources().getColor(R.color.buttons_orange));
                } else {
                    icon.setTextColor(getResources().getColor(R.color.buttons_grey));
                }

            }

            if (slideLayouts[position] == R.layout.welcome_slide_set_redial) {
                TextView icon = (TextView) findViewById(R.id.tvIcon_redial);
                Iconify.addIcons(icon);
                TextView desc = (TextView) findViewById(R.id.tvDesc_redial);
                Iconify.addIcons(desc);
            }

            if (slideLayouts[position] == R.layout.welcome_slide_check_headset) {
                TextView desc = (TextView) findViewById(R.id.tvCheckHdstDesc);
                Iconify.addIcons(desc);
                TextView playIcon = (TextView) findViewById(R.id.tvPlayLabel);
                Iconify.addIcons(playIcon);
                TextView nextIcon = (TextView) findViewById(R.id.tvNextLabel);
                Iconify.addIcons(nextIcon);
                TextView prevIcon = (TextView) findViewById(R.id.tvPrevLabel);
                Iconify.addIcons(prevIcon);
            }

            return slideView;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        /**
         * Works because instantiateItem returns the page's own view as its key object.
         */
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        /**
         * Detaches the view returned by instantiateItem; it is not kept, so revisiting a slide
         * inflates it again.
         */
        @Override
        public void destroyItem(ViewGroup container, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    /**
     * Handles button reports from the service during the headset check. It highlights the matching
     * label and shows a custom toast; volume down lights the "prev" label and volume up lights the
     * "next" label.
     */
    final class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String buttonName = intent.getStringExtra("data");
                // A missing "type" extra throws here, and the catch below silently drops that
                // broadcast.
                if (intent.getStringExtra("type").equals("button")) {
                    // A new TextView is styled and set as the toast's view on every report, so
                    // each press shows a separate toast.
                    Toast buttonDetectedToast = Toast.makeText(WelcomeActivity.this, "", Toast.LENGTH_SHORT);
                    TextView textToast = new TextView(WelcomeActivity.this);
                    textToast.setBackgroundColor(getResources().getColor(R.color.buttons_grey));
                    textToast.setTextColor(getResources().getColor(R.color.bg_screen_pale_org));
                    textToast.setTextSize(20);
                    textToast.setPadding(15, 15, 15, 15);


                    // Play and pause share the play label and message.
                    if (buttonName.equals("play") || buttonName.equals("pause")) {
                        TextView tvIcon_play = (TextView) findViewById(R.id.tvPlayLabel);
                        tvIcon_play.setTextColor(getResources().getColor(R.color.buttons_orange));
                        textToast.setText(getString(R.string.received_play));
                        Iconify.addIcons(textToast);
                        buttonDetectedToast.setView(textToast);
                        buttonDetectedToast.show();
                    }

                    if (buttonName.equals("prev")) {
                        TextView tvIcon_prev = (TextView) findViewById(R.id.tvPrevLabel);
                        tvIcon_prev.setTextColor(getResources().getColor(R.color.buttons_orange));
                        textToast.setText(getString(R.string.received_prev));
                        Iconify.addIcons(textToast);
                        buttonDetectedToast.setView(textToast);
                        buttonDetectedToast.show();
                    }

                    if (buttonName.equals("next")) {
                        TextView tvIcon_next = (TextView) findViewById(R.id.tvNextLabel);
                        tvIcon_next.setTextColor(getResources().getColor(R.color.buttons_orange));
                        textToast.setText(getString(R.string.received_next));
                        Iconify.addIcons(textToast);
                        buttonDetectedToast.setView(textToast);
                        buttonDetectedToast.show();
                    }

                    // The label lookups find nothing unless the headset-check slide is attached;
                    // the resulting exception is caught below, so no toast is shown in that case.
                    if (buttonName.equals("voldn")) {
                        TextView tvIcon_prev = (TextView) findViewById(R.id.tvPrevLabel);
                        tvIcon_prev.setTextColor(getResources().getColor(R.color.buttons_orange));
                        textToast.setText(getString(R.string.received_voldn));
                        Iconify.addIcons(textToast);
                        buttonDetectedToast.setView(textToast);
                        buttonDetectedToast.show();
                    }

                    if (buttonName.equals("volup")) {
                        TextView tvIcon_next = (TextView) findViewById(R.id.tvNextLabel);
                        tvIcon_next.setTextColor(getResources().getColor(R.color.buttons_orange));
                        textToast.setText(getString(R.string.received_volup));
                        Iconify.addIcons(textToast);
                        buttonDetectedToast.setView(textToast);
                        buttonDetectedToast.show();
                    }

                }

            } catch (Exception ignored) {
            }

        }
    }
}
