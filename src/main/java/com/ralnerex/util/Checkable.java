/*
 * Progress listener that can also report readiness through isReady.
 */
package com.ralnerex.util;

public interface Checkable extends ProgressListener {

	boolean isReady();
}
