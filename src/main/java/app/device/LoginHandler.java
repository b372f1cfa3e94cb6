/*
 * Handles the reply to a login that RequestQueue.run starts for one Device. A transport error or a
 * failed checkOptResponse resets the request to state 0 and appends it to results, under that
 * list's lock. In RequestQueue, that list is the cancellations list, so the queue drops the
 * request on its next visit. A reply whose DstRes ErrorCode is "0" and that has Type and Param
 * stores the address, port and token, moves the request to state 2 and tells the queue's listener.
 * Any other reply leaves the request as it was.
 */
package app.device;

import java.util.ArrayList;

import org.w3c.dom.Node;

class LoginHandler extends BaseHandler
{
	private final ArrayList results;
	final RequestQueue owner;

	LoginHandler(RequestQueue owner, Device request, ArrayList results)
	{
		super(owner, request);
		this.owner = owner;
		this.results = results;
	}

	public void onNode(int error, Node cmd)
	{
		if (error != 0)
		{
			this.request.state = 0;
			
			synchronized (results)
			{
				results.add(this.request);
			}

			return;
		}
		
		Node[] cmdRef = new Node[1];
		cmdRef[0] = cmd;
		
		if (ProtocolUtil.checkOptResponse(cmdRef, null) != 0)
		{
			this.request.state = 0;
			
			synchronized (results)
			{
				results.add(this.request);
			}

			return;
		}
		
		Node resChild = util.XmlDocument.getChild(cmdRef[0], "DstRes");
		
		if (resChild == null)
		{
			return;
		}
		
		String errorText = util.XmlDocument.getValue(resChild, "ErrorCode");
		
		if (errorText != null && errorText.equals("0"))
		{
			String type = util.XmlDocument.getValue(resChild, "Type");
		
			if (type != null)
			{
				Node paramNode = util.XmlDocument.getChild(resChild, "Param");
				
				if (paramNode != null)
				{
					CrClient client = CrClient.getInstance();
					String ip;
					
					// In direct-connect mode the client's own server IP replaces the IP sent in
					// Param.
					if (client.isDirectConnect())
					{
						ip = client.getServerIp();
					}
					else
					{
						ip = util.XmlDocument.getValue(paramNode, "IP");
					}

					// A Port value that is missing or not a number falls back to -1.
					int port = util.FileUtils.parseIntOr(util.XmlDocument.getValue(paramNode, "Port"), -1);
					String token = util.XmlDocument.getValue(paramNode, "Token");
					
					this.request.setConnection(ip, port, token);
					this.request.state = 2;
					
					if (owner.listener != null)
					{
						owner.listener.onStateChanged(this.request, (byte) 2);
					}
				}
			}
		}
	}
}
