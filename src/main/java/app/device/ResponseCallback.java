/*
 * Receives an error code together with the parsed XML node of a response.
 */
package app.device;

import org.w3c.dom.Node;

public interface ResponseCallback
{
	public void onNode(int errorCode, Node targetNode);
}
