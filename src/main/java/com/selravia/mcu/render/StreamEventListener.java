/*
 * Receives a StreamController's nonzero stream error codes; the shown caller ignores the return
 * value.
 */
package com.selravia.mcu.render;

public interface StreamEventListener {
	int onStreamEvent(StreamController streamController, int status);
}
