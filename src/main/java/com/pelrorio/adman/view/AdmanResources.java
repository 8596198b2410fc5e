/*
 * Fixed integer resource ids that DefaultAdView assigns: Id holds the view ids looked up inside
 * the inflated layout, and Layout holds the two layouts chosen by screen orientation.
 */
package com.pelrorio.adman.view;

public final class AdmanResources
{
  public static final class Id
  {
    public static final int adman_banner = 2131296289;
    public static final int adman_close = 2131296290;
    public static final int adman_left = 2131296291;
    public static final int adman_pause = 2131296292;
    public static final int adman_play = 2131296293;
    public static final int adman_restart = 2131296294;
  }
  
  public static final class Layout
  {
    public static final int adman_landscape = 2131427362;
    public static final int adman_portrait = 2131427363;
  }
}
