/*
 * Wraps one SocketChannel and turns its exceptions into int results, so callers test for a
 * negative value instead of catching. open must run first to create the channel; connectHost or
 * connect, setBlocking and registerSelector then act on it, and write, sendAll, send and receive
 * move the data. The same codes recur across methods: -107 for a general IOException, -11 for an
 * asynchronous close, -12 for an interrupt, -17 for a closed channel and -18 for not yet
 * connected. Results of zero or more are byte counts or success.
 */
package util;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Socket channel wrapper; methods return negative error codes on failure.
 */
public class CRSocket {
	
	public static Logger logger = Logger.getLogger("CRSocket");
	private SocketChannel  channel = null;
	public 	int open(){
		int ret = 0;
	    try {
	    	// On failure channel is reset to null, so the other methods that use it without a
	    	// check must not be called after a -107.
	    	channel = SocketChannel.open();
			channel.socket().setSoTimeout(3000);
		} catch (IOException e) {
			channel = null;
			ret = -107;
		}
	    
		return ret;
	}
	
	
	public int send(String strmsg){	
		// The string is encoded with the platform default charset, so the byte count can differ
		// from the character count.
		int sendLen = strmsg.getBytes().length;
		if (0 == sendLen){
			return 0;
		}
		int ret = 0;
	    ByteBuffer sendData = ByteBuffer.allocate(sendLen);
		sendData.put(strmsg.getBytes());
		sendData.flip();
		// This is a single write, so in non-blocking mode it can return fewer bytes than the
		// message holds; sendAll loops instead.
		ret = write(sendData);
	
		return  ret;
	}
	
	public int connectHost(String host, int port) throws InterruptedException{
			// The connect runs on a ConnectThread; join blocks until it ends, so the call is
			// synchronous and the thread's result is read only after it has finished.
			ConnectThread  connTh = new ConnectThread(this, host, port);
			connTh.start();
			connTh.join();
			return connTh.result;
	}
	
	public int connect(SocketAddress remote){
		int ret = 0;
		try {
			// In non-blocking mode connect can return false while the connection is still pending,
			// and ret stays 0 in that case.
			if(channel.isBlocking()){
				channel.connect(remote);
			}else{
				boolean result = channel.connect(remote);
				logger.info("connect result:"+result);
			}
		} 
		catch(SocketTimeoutException e) {
			  e.printStackTrace();
			  ret = -25; 
		}		
		catch (ClosedByInterruptException e1) {
			e1.printStackTrace();
			Thread.currentThread().interrupt();
			ret = -12;
		} catch (AsynchronousCloseException e1) {
			ret = -11;
		}
		catch (ClosedChannelException e12) {
			ret = -17;
		} catch (IOException e1) {
			System.out.println( e1.getMessage());
			ret  = -107;
		}catch (AlreadyConnectedException dt){
			ret  = -13;
		}catch (ConnectionPendingException dt1){
			// A pending connection is reported as positive 1, not as an error.
			ret  = 1;
		}catch(UnresolvedAddressException e2){
			ret = -14;
		}catch(UnsupportedAddressTypeException e3){
			ret = -15;
		}catch(SecurityException e4){
			ret = -16;
		} 
		catch (Exception e2){
			logger.warning("CRSocket: connect " + e2.getMessage());
			ret = -25;
		} catch (AssertionError e3){
			e3.printStackTrace();
		}
		return ret;
	}
	
	public int sendAll(ByteBuffer data){
		// The loop ends only when every remaining byte is written; a zero-byte write just repeats
		// it, and the result is 0 rather than a byte count.
		int totalbytes = data.remaining();
		int sentbytes = 0;
		while(sentbytes != totalbytes){
			int tmpbytes = write(data);
			if(tmpbytes < 0){
				return tmpbytes;
			}
			sentbytes += tmpbytes;
		}
		
		return 0;
	}
	
	public int registerSelector(Selector sel, int interestOps){
		int ret = 0;
		
		try {
			// Registering needs a non-blocking channel, otherwise the result is -19.
			channel.register(sel, interestOps );
		} catch (ClosedChannelException e) {
			ret = -17;
		} 
		catch ( IllegalBlockingModeException re1){
			ret = -19;
		}
		catch (IllegalSelectorException re2){
			ret = -20;
		}catch (CancelledKeyException re3){
			ret = -21;
		}catch (IllegalArgumentException re4){
			ret = -22;
		}
		return ret;
	}
	
	public int setBlocking(boolean block){
		int ret = 0;
	
		try {
			channel.configureBlocking(block);
		} catch (ClosedChannelException e) {
			ret = -17;
		} catch (IOException e1) {
			ret = -107;
		}
		return ret;
	}
	
	
	public void setReceiveBufferSize(int size){
			if(channel!=null){
				try {
					channel.socket().setReceiveBufferSize(size);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
       
	}
	
	public int write(ByteBuffer data){
		// The -11 default holds only until the write returns or one of the catches below replaces
		// it.
		int ret = -11;
		try {
			ret = channel.write(data);
		} catch (ClosedByInterruptException e) {
			ret = -12;
			Thread.currentThread().interrupt();
		} catch(AsynchronousCloseException e2){
			ret = -11;
		}catch (ClosedChannelException e) {
			ret = -17;
		} catch (IOException e1) {
			ret  = -107;
		} catch(NotYetConnectedException e3){
			ret = -18;
		}
		
		if(ret < 0){
			logger.log(Level.WARNING, "send err! code = " + ret);
		}
		return ret;
	}
	
	public void setSendBufferSize(int size){
		if(channel!=null){
			try {
				channel.socket().setSendBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isConnected(){
		// This is true as soon as the channel is open, even before a connection is made.
		if(channel != null && channel.isOpen()){
			return true;
		}
		
		return false;
	}
	
	public int receive(ByteBuffer buff){
		int recvbytes;
		try {
			// At end of stream read returns -1, which falls in the same negative range as the
			// error codes and is logged the same way.
			recvbytes = channel.read(buff);
		}catch (ClosedByInterruptException e) {
			logger.warning("ClosedByInterruptException :" + e.getMessage());
			recvbytes = -12;
			Thread.currentThread().interrupt();
		} catch (AsynchronousCloseException e2){
			logger.warning("AsynchronousCloseException :" + e2.getMessage());

			recvbytes = -11;
		}catch (ClosedChannelException e3) {	
			logger.warning("ClosedChannelException :" + e3.getMessage());

			recvbytes = -17;
		} catch (IOException e) {
			logger.warning("IOException :" + e.getMessage());
			recvbytes = -107;
		} catch(NotYetConnectedException no){
			logger.warning("NotYetConnectedException :" + no.getMessage());
			recvbytes = -18;
		}
	
		if(recvbytes < 0){
			logger.log(Level.WARNING, "rcv err! code = " + recvbytes);
		}

		return recvbytes;
	}
	
	public void close() {
		try {
			if(null != channel) {
				// The field keeps the closed channel, so later calls get the closed-channel codes
				// rather than a null failure.
				channel.close();
			}
		} catch (IOException e1) {
		}
	}
}
