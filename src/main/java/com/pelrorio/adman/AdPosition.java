/*
 * Ad slot positions; value goes into the request's slot_id parameter.
 */
package com.pelrorio.adman;

public enum AdPosition {

    ANY(1), PREROLL(4), MIDROLL(5);

    public final int value;

    AdPosition(int value) {
        this.value = value;
    }
}
