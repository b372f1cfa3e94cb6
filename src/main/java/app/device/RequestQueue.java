/*
 * Runs a list of Device requests from one worker thread and forwards their data callbacks to a
 * downstream Callback. run cycles round-robin over the list and acts on each request's state: 0
 * starts a login through LoginHandler, 2 connects, 3 resumes and 1 is passed over. The list is
 * guarded by the queue's own monitor. addRequest wakes the waiting worker, and stop ends the loop,
 * joins the thread and cancels every request.
 */
package app.device;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RequestQueue implements Callback, Runnable
{
	/**
	 * The downstream sink is copied into a local before each use, because stop and setSink can
	 * change it.
	 */
	protected Callback next;
	protected List requests;
	protected volatile Thread workerThread;
	byte state = 0;
	/**
	 * Milliseconds slept after an idle resume. It becomes 500 once any GpsDevice is added and is
	 * not lowered again.
	 */
	int idleDelay = 10;
	protected StateListener listener;
	public long bytesReceived = 0;
	/**
	 * Set by onData and cleared before each resume, so run can tell whether data arrived during
	 * that resume.
	 */
	protected boolean busy;
	private boolean startNotified;
	private boolean headerChecked;

	public RequestQueue(Callback sink)
	{
		this(sink, null);
	}
	
	public RequestQueue(Callback sink, Device seed)
	{
		this.next = sink;
		requests = new ArrayList();
		
		if (seed != null)
		{
			addRequest(seed);
		}
	}
	
	/**
	 * Gives the request after current, wrapping from last to first, or the first one when current
	 * is null or was removed. For [A, B, C] with current C the result is A. It is null only for an
	 * empty list.
	 */
	private Device nextRequest(Device current)
	{
		Device next;
		
		synchronized (this)
		{
			int index = requests.indexOf(current);
			
			if (index == -1)
			{
				if (requests.isEmpty())
				{
					next = null;
				} 
				else 
				{
					next = (Device)requests.get(0);
				}
			}
			else if (index == requests.size() - 1)
			{
				next = (Device)requests.get(0);
			} 
			else 
			{
				next = (Device)requests.get(index + 1);
			}
		}
		
		return next;
	}
	
	/**
	 * Adds to the byte count, then fires state 5 on the first call only, if a listener is set at
	 * that moment. State 6 fires once Device.readFlag returns true, and the flag is tried only
	 * while a listener exists.
	 */
	public int onData(Device device, ByteBuffer buffer)
	{
		this.bytesReceived += buffer.remaining();
		busy = true;
		
		if (!startNotified)
		{
			startNotified = true;
			
			if (listener != null)
			{
				listener.onStateChanged(device, (byte) 5);
			}
		}

		if (!headerChecked)
		{
			if (listener != null)
			{
				headerChecked = Device.readFlag(buffer);				
			
				if (headerChecked)
				{
					listener.onStateChanged(device, (byte) 6);
				}
			}
		}
		
		Callback sink = next;
		return sink != null ? sink.onData(device, buffer) : 0;
	}

	/**
	 * run must already have started, since workerThread is interrupted and joined. The interrupt
	 * breaks wait or sleep, and devices are detached and cancelled only after the join.
	 */
	public void stop()
	{
		next = null;
		Thread thread = workerThread;
		workerThread = null;
		thread.interrupt();
		CrClient.getInstance().cancelLastRequest();

		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		synchronized (this)
		{
			Iterator i = requests.iterator();
	
			while (i.hasNext())
			{
				Device device = (Device) i.next();
				device.setHandler(null);
				device.cancel();
			}
	
			requests.clear();
		}

	}

	public void onStatus(Device device, int status)
	{
		Callback sink = next;

		if (sink != null)
		{
			sink.onStatus(device, status);
		}
	}
	
	public void setSink(Callback sink)
	{
		next = sink;
	}
	
	public boolean onReady(Device device)
	{
		Callback sink = next;
		return sink != null ? sink.onReady(device) : false;
	}
	
	public void addRequest(Device request)
	{
		synchronized (this)
		{
			request.setHandler(this);
			boolean wasEmpty = requests.isEmpty();
			requests.add(request);
			
			if (request instanceof GpsDevice)
			{
				idleDelay = 500;
			}
	
			// The worker waits only on an empty list, so only that transition needs a notify.
			if (wasEmpty)
			{
				this.notify();
			}
		}
	}

	public void removeRequest(Device request)
	{
		synchronized (this)
		{
			request.setHandler(null);
			requests.remove(request);			
		}
	}
	
	public void run()
	{		
		workerThread = Thread.currentThread();

		// LoginHandler fills this list on a failed login; the loop drops the request the next time
		// it reaches it.
		ArrayList cancellations = new ArrayList();
		// Keeps every LoginHandler strongly reachable until run ends.
		ArrayList logins = new ArrayList();
		Device request = null;
		
		while (workerThread != null)
		{
			request = nextRequest(request);
			
			if (request == null)
			{
				synchronized (this)
				{
					try
					{
						// The re-check under the lock stops a request added after nextRequest from
						// being missed.
						if (requests.isEmpty())
						{
							this.wait();
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				continue;
			}
			
			synchronized (cancellations)
			{
				if (cancellations.remove(request))
				{
					this.removeRequest(request);
					continue;
				}
			}
			
			int delay = 0;
			
			switch (request.getState())
			{
				case 0:
				{					
					// A state-0 request that is not stale is visited again after 500 ms.
					if (request.isStale())
					{
						LoginHandler handler = new LoginHandler(this, request, cancellations);
						logins.add(handler);
						request.execute(null, handler);
					}
					else 
					{
						delay = 500;
					}
					
					break;
				}
				case 1:
				{
					break;
				} 
				case 2:
				{
					int error = request.connect(this);
	
					if (error == 0)
					{
						if (listener != null)
						{
							listener.onStateChanged(request, (byte) 3);
						}
					}
					else
					{
						// GPS requests are cancelled but kept in the queue; others are also
						// removed. The raw error then goes to onStatus.
						if (request.isGps())
						{
							request.cancel();
						}
						else
						{
							request.cancel();
							removeRequest(request);
						}
						
						onStatus(request, error);
					}
					
					break;
				} 
				case 3:
				{
					busy = false;
					
					int error = request.resume();
					
					if (error != 0)
					{
						if (request.isGps())
						{
							request.cancel();
						}
						else
						{
							request.cancel();
							removeRequest(request);
						}
						
						// Any resume failure is reported as 28680, whatever code resume returned.
						onStatus(request, 28680);
					} 
					else if (!busy)
					{
						delay = idleDelay;
					}
					
					break;
				}
			}
			
			if (delay != 0)
			{
				try
				{
					Thread.sleep(delay);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		cancellations.clear();
		logins.clear();
		System.gc();
	}
}
