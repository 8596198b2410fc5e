/*
 * Ad view built on the bundled landscape and portrait layouts. setResourceIds fills only the
 * banner, restart, play, pause, remaining-time and close ids, so link, logo, mute, seek bar, time
 * labels and defaultLayoutId stay 0 and are skipped.
 */
package com.pelrorio.adman.view;

import android.content.Context;

public final class DefaultAdView
  extends BaseAdView
{
  public DefaultAdView(Context paramContext)
  {
    super(paramContext);
  }
  
  @Override
  protected final void setResourceIds()
  {
    this.landscapeLayoutId = AdmanResources.Layout.adman_landscape;
    this.portraitLayoutId = AdmanResources.Layout.adman_portrait;
    this.bannerId = AdmanResources.Id.adman_banner;
    this.restartId = AdmanResources.Id.adman_restart;
    this.playId = AdmanResources.Id.adman_play;
    this.pauseId = AdmanResources.Id.adman_pause;
    this.remainingId = AdmanResources.Id.adman_left;
    this.closeId = AdmanResources.Id.adman_close;
  }
}
