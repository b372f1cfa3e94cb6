/*
 * Base for response callbacks that keeps the queue owning a request and that request.
 */
package app.device;

abstract class BaseHandler implements ResponseCallback
{
	final RequestQueue queue;
	Device request;

	public BaseHandler(RequestQueue owner, Device request) {
		this.queue = owner;
		this.request = request;
	}
}
