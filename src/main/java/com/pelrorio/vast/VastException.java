/*
 * Checked exception for VAST failures, optionally carrying the underlying cause.
 */
package com.pelrorio.vast;

public final class VastException extends Exception {
	public VastException(String message) {
		super(message);
	}

	public VastException(String message, Throwable cause) {
		super(message, cause);
	}
}
