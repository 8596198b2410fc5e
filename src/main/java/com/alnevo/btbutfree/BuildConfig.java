package com.alnevo.btbutfree;

/**
 * Build constants of the free flavor.
 */
public final class BuildConfig {
    public static final String FLAVOR = "free";
}
