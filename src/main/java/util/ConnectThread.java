/*
 * Resolves a host name and calls CRSocket.connect on its own thread, leaving the code in result
 * for connectHost to read after join.
 */
package util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

class ConnectThread extends Thread {
	public  int result = 0;
	private String host = null;
	private int port;
	final CRSocket socket;
	
	public ConnectThread(CRSocket sc, String host, int port){
		super();
		socket = sc;
		this.host = host;
		this.port = port;
	}
	
	@Override
	public void run(){
		super.run();
		try {
			// -25 is set before the lookup so that an unknown host or an invalid port leaves that
			// value.
			result = -25;
			InetAddress inet = InetAddress.getByName(host);
			InetSocketAddress socketAddr = new InetSocketAddress(inet, port);
			result = socket.connect(socketAddr);                            
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}catch (IllegalArgumentException e1){
			e1.printStackTrace();
		}
	}
}
