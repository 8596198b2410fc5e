/*
 * Module whose view can be rebuilt by restore and made unskippable by disableSkip.
 */
package com.pelrorio.adman.view;

import com.pelrorio.adman.module.Module;

public abstract interface ViewController
  extends Module
{
  public abstract void restore();
  
  public abstract void disableSkip();
}
