/*
 * Per-bean TimerService that creates TimerImpl timers carrying the bean, its id, its container and
 * the current timeout method, and keeps each timer it creates in a list. When the container is
 * null, every createTimer returns null and nothing is scheduled. getTimers removes inactive timers
 * from the list before returning it.
 */
package pku.as.timer;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.Timer;
import javax.ejb.TimerService;

import pku.as.container.ejb.CommonContainer;

public class TimerServiceImpl implements TimerService
{
	/**
	 * Grows with every timer created; only getTimers removes cancelled or expired ones.
	 */
	private Collection<TimerImpl> timers = null;
	private Object bean;
	private Method timeoutMethod = null;
	private CommonContainer container = null;
	private Object beanId;
	
	protected TimerServiceImpl(Object bean, Object beanId, CommonContainer c)
	{
		this.timers = new ArrayList<TimerImpl>();
		this.bean = bean;
		this.container = c;
		this.beanId = beanId;
	}
	
	/**
	 * Affects only timers created afterwards, because each TimerImpl receives the method when it
	 * is constructed.
	 */
	protected void setTimeoutMethod(Method method)
	{
		this.timeoutMethod = method;
	}
	
	public Timer createTimer(long duration, Serializable info) 
	{
		if(container != null)
		{
			TimerImpl timer = new TimerImpl(duration, info, this.bean, this.timeoutMethod, this.container, beanId);
			timers.add(timer);
			return timer;
		}
		return null;
	}

	public Timer createTimer(long initialDuration, long intervalDuration, Serializable info)
	{
		if(container != null)
		{
			TimerImpl timer = new TimerImpl(initialDuration, intervalDuration, info, this.bean, this.timeoutMethod, this.container, beanId);
			timers.add(timer);
			return timer;
		}
		return null;
	}

	public Timer createTimer(Date expiration, Serializable info)
	{
		if(container != null)
		{
			TimerImpl timer = new TimerImpl(expiration, info, this.bean, this.timeoutMethod, this.container, beanId);
			timers.add(timer);
			return timer;
		}
		return null;
	}

	public Timer createTimer(Date initialExpiration, long intervalDuration, Serializable info)
	{
		if(container != null)
		{
			TimerImpl timer = new TimerImpl(initialExpiration, intervalDuration, info, this.bean, this.timeoutMethod, this.container, beanId);
			timers.add(timer);
			return timer;
		}
		return null;
	}

	/**
	 * Removes inactive timers through the iterator, so the list is not changed under the loop,
	 * then returns the stored list itself.
	 */
	public Collection getTimers() 
	{
		for(Iterator<TimerImpl> it = timers.iterator(); it.hasNext();)
		{
			TimerImpl timer = it.next();
			if(!timer.isActive)
				it.remove();
		}
		return timers;
	}

}
