/*
 * Callback that takes an event code and the packet that came with it.
 */
package app.device;

import protocol.Packet;

interface Listener {
	public void onEvent(int what, Packet packet);
}
