/*
 * Drives audio ad playback. load() waits for the user id, requests a VAST document from the ad
 * server, keeps its inline ads as a queue and starts them one after another. All changes go
 * through one EventDispatcher: player callbacks become PlayerEvents, request progress becomes
 * RequestEvents and the public controls become ControlEvents. This class listens to all three
 * kinds and turns them into AdEvents for outside listeners. Each started ad gets its own
 * EventTracker, companion image view and media player, and releaseResources drops the view and
 * player on completion, error, skip or a new load.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.view.ViewGroup;

import com.pelrorio.adman.torvilin.AdEvent;
import com.pelrorio.adman.torvilin.AdEvent.AdState;
import com.pelrorio.adman.torvilin.ControlEvent;
import com.pelrorio.adman.torvilin.ControlEvent.ControlAction;
import com.pelrorio.adman.torvilin.ControlEvent.ControlListener;
import com.pelrorio.adman.torvilin.EventDispatcher;
import com.pelrorio.adman.torvilin.PlayerEvent;
import com.pelrorio.adman.torvilin.PlayerEvent.PlayerListener;
import com.pelrorio.adman.torvilin.PlayerEvent.PlayerState;
import com.pelrorio.adman.torvilin.RequestEvent;
import com.pelrorio.adman.torvilin.RequestEvent.RequestListener;
import com.pelrorio.adman.torvilin.RequestEvent.RequestState;
import com.pelrorio.adman.module.Module;
import com.pelrorio.adman.locale.StatisticModule;
import com.pelrorio.http.Listener;
import com.pelrorio.http.call.ProviderRegistry;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.thread.decode.factory.DefaultCallFactory;
import com.pelrorio.vast.AdImageView;
import com.pelrorio.vast.AdMediaPlayer;
import com.pelrorio.vast.EventTracker;
import com.pelrorio.vast.WrapperParser;
import com.pelrorio.vast.model.CompanionAd;
import com.pelrorio.vast.model.EventType;
import com.pelrorio.vast.model.InlineAd;
import com.pelrorio.vast.model.MediaFile;
import com.pelrorio.vast.model.VastAd;
import com.pelrorio.vast.model.VastDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdController implements ControlListener, PlayerListener, RequestListener, AdPlayer, AudioPlayer.CompletionListener, AudioPlayer.ProgressListener, AudioPlayer.StateListener {

    static final String TAG = AdController.class.getSimpleName();

    static {
        // Runs once when this class loads, so every later createProvider call in the process
        // builds DefaultCallFactory instead of DefaultProvider.
        ProviderRegistry.setProviderClass(DefaultCallFactory.class);
    }

    /**
     * Set true in the constructor and again by startAd, and passed to each AdMediaPlayer as its
     * third constructor argument; isReady does not read it.
     */
    protected boolean ready;
    protected Context context;
    protected AdRequest adRequest;
    protected UserId userId;
    protected EventDispatcher eventBus;
    /**
     * Whether the current ad has already reported PLAYING; onState uses it to tell a first start
     * from a later resume, and releaseResources clears it.
     */
    protected boolean playing;
    protected float volume;
    /**
     * Keyed by Module.getName(), so a name holds at most one module; see addModule.
     */
    protected Map<String, Module> modules;

    /**
     * Inline ads from the last response that are still waiting to play; the head is removed as
     * each ad starts. Null until a load succeeds.
     */
    protected List<InlineAd> inlineAds;
    /**
     * The last parsed VAST document, kept after its inline ads have been copied into the queue.
     */
    protected VastDocument response;

    /**
     * Created per ad by startAd and shared with that ad's view and media player; click reports
     * through it.
     */
    protected EventTracker tracker;
    protected InlineAd currentAd;
    protected AdImageView adView;
    /**
     * Set only when the ad view runs its prepare callback, so pause, resume and getMediaPlayer can
     * meet null between startAd and that moment.
     */
    protected AdMediaPlayer player;

    /**
     * Registers itself for control, request and player events with priority 10 (AdListeners use
     * 0), adds the statistic module, then asks UserIdResolver for the id. The callback runs at
     * once on this thread if the id is already resolved, or later on the resolver's thread. The
     * cast in it expects the module stored under the name statistic to be a StatisticModule.
     */
    public AdController(Context context, AdRequest adRequest) {
        this.context = context;
        this.adRequest = adRequest;

        eventBus = new EventDispatcher();
        eventBus.addListener(ControlEvent.type, this, 10);
        eventBus.addListener(RequestEvent.type, this, 10);
        eventBus.addListener(PlayerEvent.type, this, 10);

        playing = false;
        ready = true;
        volume = 1;

        modules = new HashMap<>();
        addModule(new StatisticModule());

        UserIdResolver.register(context, new UserIdResolver.UserIdCallback() {
            @Override
            public void onUserIdReady(UserId userId) {
                AdController.this.userId = userId;

                ((StatisticModule) getModule("statistic")).sendLoad();
            }
        });
    }

    /**
     * Tears down the current ad: releases the player, cleans the view, and clears currentAd and
     * playing. A second call does nothing more, since each part is null-checked and nulled. The
     * queue and tracker are kept.
     */
    private void releaseResources() {
        if (player != null) {
            player.release();
            player = null;
        }

        if (adView != null) {
            adView.clean();
            adView = null;
        }

        currentAd = null;
        playing = false;
    }

    @Override
    public final Module getModule(String name) {
        return modules.get(name);
    }

    @Override
    public final String getVersion() {
        return "7.12.0";
    }

    /**
     * Maps AudioPlayer states onto PlayerEvents. PLAYING maps to PLAYING the first time after an
     * ad starts and to PLAY afterwards, so start, pause, resume gives PLAYING, PAUSE, PLAY. ERROR
     * dispatches FAILED first and then releases the ad's player and view. States not listed are
     * ignored.
     */
    @Override
    public final void onState(int state) {
        switch (state) {
            case AudioPlayer.PlayerState.PREPARING:
                eventBus.dispatch(new PlayerEvent(PlayerState.PREPARE));
                break;
            case AudioPlayer.PlayerState.PREPARED:
                eventBus.dispatch(new PlayerEvent(PlayerState.READY));
                break;
            case AudioPlayer.PlayerState.PLAYING:
                if (playing) {
                    eventBus.dispatch(new PlayerEvent(PlayerState.PLAY));
                } else {
                    playing = true;
                    eventBus.dispatch(new PlayerEvent(PlayerState.PLAYING));
                }
                break;
            case AudioPlayer.PlayerState.PAUSED:
                eventBus.dispatch(new PlayerEvent(PlayerState.PAUSE));
                break;
            case AudioPlayer.PlayerState.ERROR:
                eventBus.dispatch(new PlayerEvent(PlayerState.FAILED));
                releaseResources();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the companion view into root, removing it from any former parent first, because an
     * Android view can have only one parent. Does nothing before an ad has started.
     */
    @Override
    public final void attachView(ViewGroup root) {
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }

            root.addView(adView);
        }
    }

    /**
     * AdListeners register on the same dispatcher with priority 0, against the controller's own
     * 10.
     */
    @Override
    public final void addListener(AdEvent.AdListener listener) {
        eventBus.addListener(AdEvent.type, listener, 0);
    }

    /**
     * Pause and resume go straight to the player and are ignored while no player exists. SKIP acts
     * only while an ad is playing and takes the error path, so listeners get a FAILED player
     * event, resources are released and the queue does not advance.
     */
    @Override
    public final void onControlEvent(ControlEvent e) {
        switch (e.state) {
            case PAUSE:
                if (player != null) {
                    player.pause();
                }
                break;
            case RESUME:
                if (player != null) {
                    player.play();
                }
                break;
            case SKIP:
                if (playing) {
                    onState(AudioPlayer.PlayerState.ERROR);
                }
                break;
            default:
                break;
        }
    }

    /**
     * PLAYING, the first start of an ad, becomes AdEvent STARTED. COMPLETE releases the finished
     * ad and starts the next queued one, or reports COMPLETED once the queue is empty. With three
     * inline ads, STARTED fires three times and COMPLETED once.
     */
    @Override
    public final void onPlayerEvent(PlayerEvent e) {
        switch (e.state) {
            case PLAYING:
                eventBus.dispatch(new AdEvent(AdState.STARTED));
                break;
            case COMPLETE:
                releaseResources();
                if (inlineAds.size() > 0) {
                    startAd(inlineAds.remove(0));
                } else {
                    eventBus.dispatch(new AdEvent(AdState.COMPLETED));
                }
                break;
            default:
                break;
        }
    }

    /**
     * SUCCESS maps to no AdEvent here; the ad start that follows it is reported through player
     * events.
     */
    @Override
    public final void onRequestEvent(RequestEvent e) {
        switch (e.state) {
            case LOAD:
                eventBus.dispatch(new AdEvent(AdState.PREPARE));
                break;
            case NONE:
                eventBus.dispatch(new AdEvent(AdState.NONE));
                break;
            case FAILED:
                eventBus.dispatch(new AdEvent(AdState.FAILED));
                break;
            default:
                break;
        }
    }

    /**
     * A module with the same name is detached and replaced, and the new one is then attached to
     * this controller.
     */
    @Override
    public final void addModule(Module module) {
        if (modules.containsKey(module.getName())) {
            modules.get(module.getName()).detach();
        }
        modules.put(module.getName(), module);
        module.attach(this);
    }

    /**
     * Makes vastAd current with a fresh tracker and builds its companion view. Media preparation
     * is left to the view's prepare callback, so the player exists only after that callback runs.
     * With no 640x640 companion, the view is built with null.
     */
    protected final void startAd(InlineAd vastAd) {
        currentAd = vastAd;
        tracker = new EventTracker(currentAd);

        // Only a 640x640 companion image is shown.
        CompanionAd companion = null;
        for (CompanionAd ad : vastAd.companions) {
            if (ad.width == 640 && ad.height == 640) {
                companion = ad;
                break;
            }
        }
        adView = new AdImageView(context, companion, tracker);

        final InlineAd ad = vastAd;
        adView.prepare(new Runnable() {
            @Override
            public void run() {
                prepareMedia(ad);
            }
        });

        ready = true;
    }

    /**
     * Returns the live queue rather than a copy, so a caller that removes from it changes which
     * ads play next.
     */
    @Override
    public final List<InlineAd> getInlineAds() {
        return inlineAds;
    }

    @Override
    public final void removeListener(AdEvent.AdListener listener) {
        eventBus.removeListener(AdEvent.type, listener);
    }

    /**
     * Picks the first media file whose MIME type is exactly audio/mp3 and builds the player with
     * this ad's tracker. It hooks this controller up as the completion, progress and state
     * listener, so the player's callbacks reach onComplete, onTick and onState.
     */
    protected final void prepareMedia(InlineAd vastAd) {
        MediaFile mediaFile = null;
        for (MediaFile file : vastAd.mediaFiles) {
            if (file.mimeType.equals("audio/mp3")) {
                mediaFile = file;
                break;
            }
        }

        player = new AdMediaPlayer(mediaFile, tracker, ready);
        player.completionListener = this;
        player.progressListener = this;
        player.stateListener = this;
    }

    @Override
    public final InlineAd getCurrentAd() {
        return currentAd;
    }

    @Override
    public final AdMediaPlayer getMediaPlayer() {
        return player;
    }

    @Override
    public final AdRequest getAdRequest() {
        return adRequest;
    }

    @Override
    public final UserId getUserId() {
        return userId;
    }

    @Override
    public final EventDispatcher getEventBus() {
        return eventBus;
    }

    /**
     * Starts a fresh request once the user id is known. It drops any current ad, dispatches LOAD
     * with a params map holding the version, builds the URL from the request, the user id and that
     * same map, and fetches the VAST document asynchronously.
     */
    @Override
    public final void load() {
        UserIdResolver.register(context, new UserIdResolver.UserIdCallback() {
            @Override
            public void onUserIdReady(UserId userId) {
                releaseResources();

                AdController.this.userId = userId;

                Map<String, String> params = new HashMap<>();
                params.put("version", getVersion());

                eventBus.dispatch(new RequestEvent(RequestState.LOAD, params));

                String url = adRequest.buildUrl(userId, params);

                new WrapperParser().getAsync(url, new Listener<VastDocument>() {
                    @Override
                    public void onSuccess(VastDocument data) {
                        response = data;
                        inlineAds = new ArrayList<>();
                        // Keeps only ads whose type is inline, in document order; for example, two
                        // wrapper ads and one inline ad leave a queue of one.
                        for (VastAd vastAd : response.ads) {
                            if (vastAd.type.equals("inline")) {
                                inlineAds.add((InlineAd) vastAd);
                            }
                        }

                        // No inline ad is reported as NONE. Otherwise SUCCESS is sent, and the
                        // first ad is taken off the queue and started.
                        if (inlineAds.size() == 0) {
                            eventBus.dispatch(new RequestEvent(RequestState.NONE));
                        } else {
                            eventBus.dispatch(new RequestEvent(RequestState.SUCCESS));
                            startAd(inlineAds.remove(0));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Any fetch or parse failure becomes a FAILED request event, which
                        // onRequestEvent turns into AdEvent FAILED.
                        eventBus.dispatch(new RequestEvent(RequestState.FAILED));
                    }
                });
            }
        });
    }

    /**
     * The public controls only dispatch ControlEvents; onControlEvent does the work.
     */
    @Override
    public final void resume() {
        eventBus.dispatch(new ControlEvent(ControlAction.RESUME));
    }

    @Override
    public final void pause() {
        eventBus.dispatch(new ControlEvent(ControlAction.PAUSE));
    }

    /**
     * Closing is a SKIP, so it ends the current ad without starting the next one.
     */
    @Override
    public final void close() {
        eventBus.dispatch(new ControlEvent(ControlAction.SKIP));
    }

    /**
     * Reports a click and opens the click-through for the most recently started ad; does nothing
     * before any ad has started.
     */
    @Override
    public final void click() {
        if (tracker != null) {
            tracker.dispatch(EventType.click);
            tracker.openClickThrough(context);
        }
    }

    /**
     * Depends only on the view, not on the ready field: true while an ad view exists and is not
     * empty.
     */
    @Override
    public final boolean isReady() {
        return adView != null && !adView.isEmpty();
    }

    /**
     * COMPLETE reaches onPlayerEvent through the dispatcher, not by a direct call.
     */
    @Override
    public final void onComplete() {
        eventBus.dispatch(new PlayerEvent(PlayerState.COMPLETE));
    }

    /**
     * PROGRESS is dispatched for listeners; this class does not act on it.
     */
    @Override
    public final void onTick() {
        eventBus.dispatch(new PlayerEvent(PlayerState.PROGRESS));
    }
}
