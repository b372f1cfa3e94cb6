/*
 * Supplies the session time for outgoing frames and receives nonzero status events.
 */
package com.selravia.mcu.render;

public interface Clock {
	long getTime();

	int onEvent(CallSession callSession, int event);
}
