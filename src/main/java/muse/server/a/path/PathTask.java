/*
 * Base for path-finding tasks that holds the lifecycle state, the locale, the entity, the input
 * and options of the current run, and whom to notify. initialize sets the state to 10000, execute
 * to 10001, stop to 10002 and unloadLocale to -10000. A subclass runs its work from execute, polls
 * the state to notice stop, and ends with finish.
 */
package muse.server.a.path;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WorldEvent;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIStateController;

public abstract class PathTask implements AIStateController
{
	protected int state;
	protected LocaleCore locale;
	protected Entity entity;
	protected Object input;
	protected Object options;
	protected AIEventListener listener;
	protected CompletionListener callback;
	protected AIEvent event;
	
	public PathTask()
	{
		state=-10000;
	}
	
	public abstract boolean executeInCurrentThread();
	
	public final void execute(final Object input,final Object options)
	{
		execute(input,options,null);
	}
	
	public void execute(final Object input,final Object options,final CompletionListener callback)
	{
		this.state=10001;
		this.input=input;
		this.options=options;
		this.callback=callback;
	}
	
	public void stop()
	{
		state=10002;
	}
	
	public  boolean loadState(final DataInputStream dis,final byte version)
	{
		return true;
	}
	
	public  boolean saveState(final DataOutputStream dos,final byte version)
	{
		return true;
	}
	
	public void initialize(final LocaleCore locale)
	{
		state=10000;
		this.locale=locale;
	}
	
	public void unloadLocale(final boolean now)
	{
		state=-10000;
		locale=null;
		entity=null;
		input=null;
		options=null;
		listener=null;
		callback=null;
	}
	
	public abstract String getName();
	
	/**
	 * Returns 0 and changes nothing, since the state moves only through the lifecycle methods.
	 */
	public int stateTransition(final WorldEvent ev,final int goalState,final Object data)
	{
		return 0;
	}
	
	public Entity getEntity()
	{
		return entity;
	}
	
	public AIEventListener getListener()
	{
		return listener;
	}
	
	protected void finish(final boolean succeeded)
	{
		// Sub-type 10003 reports success and 20000 failure, always with 10001 as the first value.
		// The listener is told before the callback, and the state is left unchanged.
		int subType=10003;
		if(succeeded==false)
		{
			subType=20000;
		}
		event.set(10001,subType,options);
		if(listener!=null) listener.processAIEvent(event);
		if(callback!=null) callback.onFinished(this,entity,succeeded,options);
	}
}
