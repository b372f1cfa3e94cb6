/*
 * Receives the nonzero error code returned when a recorded frame cannot be written.
 */
package com.selravia.mcu.render;

public interface ErrorListener {
	void onError(int errorCode);
}
