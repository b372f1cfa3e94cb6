/*
 * Passes packet events to a ResponseCallback held only weakly. Once the callback is collected,
 * events are dropped. Each packet is parsed as XML and delivered with error 0.
 */
package app.device;

import java.lang.ref.WeakReference;

class WeakResponseAdapter implements Listener
{
	WeakReference ref;
	final CrClient manager;
	
	public WeakResponseAdapter(CrClient manager, ResponseCallback callback)
	{
		this.manager = manager;
		ref = new WeakReference(callback);
	}

	public void onEvent(int type, protocol.Packet pk) {
		ResponseCallback cb = (ResponseCallback) ref.get();
	
		if (cb != null) {
			cb.onNode(0, manager.parseXml(pk.data, 0, pk.length));
		}
	}
}
