/*
 * Named Channel that records the constructing thread; execute runs its body on the caller.
 */
package app.device;

class NamedWorker extends app.dispatch.Channel
{
	public NamedWorker(String name)
	{
		super(name);
		thread = Thread.currentThread();
	}
	
	public void execute()
	{
		run();
	}
}
