/*
 * Marker interface that each typed listener interface on the bus extends.
 */
package com.pelrorio.adman.torvilin;

public abstract interface EventListener {}
