/*
 * Contract of an ad player as seen by outside code. It covers loading and playback controls,
 * AdEvent listeners and the event bus, and modules looked up by name. It also exposes the current
 * ad, the queue, the media player, the request and the user id, and places the ad view into a
 * layout.
 */
package com.pelrorio.adman;

import android.view.ViewGroup;

import com.pelrorio.adman.torvilin.AdEvent;
import com.pelrorio.adman.torvilin.EventDispatcher;
import com.pelrorio.adman.module.Module;
import com.pelrorio.vast.AdMediaPlayer;
import com.pelrorio.vast.model.InlineAd;

import java.util.List;

public interface AdPlayer {
    Module getModule(String name);

    void addModule(Module module);

    void addListener(AdEvent.AdListener listener);

    void removeListener(AdEvent.AdListener listener);

    void resume();

    void pause();

    InlineAd getCurrentAd();

    AdMediaPlayer getMediaPlayer();

    AdRequest getAdRequest();

    UserId getUserId();

    String getVersion();

    EventDispatcher getEventBus();

    void load();

    List<InlineAd> getInlineAds();

    void attachView(ViewGroup root);

    void click();

    void close();

    boolean isReady();
}
