/*
 * Callback that receives a transfer task's state byte each time the task reports it.
 */
package com.selravia.mcu.download;

public interface StateListener {
	
	void onState(byte state);
}
