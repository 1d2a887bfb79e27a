/*
 * Implements an EJB timer on top of its own java.util.Timer thread. Each constructor records the
 * schedule, builds a handle and schedules one MyTimerTask, either after a delay or at a date, once
 * or repeating at an interval. Before scheduling, the constructor enlists an XAResourceImpl in the
 * caller's current transaction, if there is one; cancel enlists the same way when no resource was
 * made earlier. EverTxState starts at NO_TX, becomes TX_NOWIN on enlisting, and is read by
 * MyTimerTask to decide whether to retry a timeout. Remaining time is worked out from the creation
 * time, or from the first expiry date, plus the interval.
 */
package pku.as.timer;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.TimerTask;

import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import pku.as.container.ejb.CommonContainer;
import pku.as.interceptor.tx.TxFactory;

public class TimerImpl implements Timer
{
	private Serializable info = null;
	private Object bean = null;//the object of bean who invoke the timer service
	public Object beanId;
	public CommonContainer container = null;
	private Date initDate = null;
	/**
	 * Delay in milliseconds before the first expiry; it stays -1 for timers given a Date.
	 */
	private long initTime = -1;
	/**
	 * Repeat interval in milliseconds; -1 marks a single-action timer, which MyTimerTask cancels
	 * after it runs.
	 */
	private long intervTime = -1;
	private long createTime = -1;
	private long cancleTime = -1;
	/**
	 * Set false by cancel or after a single-action timeout; it is public so MyTimerTask and
	 * TimerServiceImpl read it directly.
	 */
	public boolean isActive;
	/**
	 * One timer thread per TimerImpl; cancelling it stops every further run of the task. equals
	 * and hashCode are based on it.
	 */
	private transient java.util.Timer timer;
	private TimerHandleImpl myTimerHandle;
	/**
	 * States kept in EverTxState; MyTimerTask retries a timeout once when it finds TX_ROLLBACK.
	 */
	public static int TX_COMMIT = 1;
	public static int TX_ROLLBACK = 2;
	public static int TX_NOWIN= 3;
	public static int NO_TX = -1;//no transaction
	public int EverTxState = NO_TX;//no transaction
	public XAResourceImpl xaResrc = null;//let the enlisted transaction known this timer
	private Method timeoutMethod = null;
	/**
	 * True only after setTimeoutMethod is called. The constructors assign the method directly and
	 * leave this false, so MyTimerTask resolves the method on the first run.
	 */
	public boolean hasSetTimeoutMethod = false;
	
	/**
	 * Single-action timer that fires once after duration milliseconds. Scheduling comes last so
	 * every field is set before the task can run.
	 */
	public TimerImpl(long duration, Serializable info, Object bean, Method timeoutMethod, CommonContainer c, Object beanId)
	{
		enlistTxIfAny();
		this.initTime = duration;
		this.info = info;
		this.bean = bean;
		this.beanId = beanId;
		isActive = true;
		timer = new java.util.Timer();
		myTimerHandle = new TimerHandleImpl(this);
		this.timeoutMethod = timeoutMethod;
		this.container = c;
		this.createTime = System.currentTimeMillis();
		TimerTask ttask = new MyTimerTask(this);
		timer.schedule(ttask, initTime);
	}
	
	/**
	 * Repeating timer: the first run comes after initialDuration ms, then one every
	 * intervalDuration ms, using java.util.Timer's fixed-delay scheduling.
	 */
	public TimerImpl(long initialDuration, long intervalDuration, Serializable info, Object bean,Method timeoutMethod, CommonContainer c, Object beanId)
	{
		enlistTxIfAny();
		this.info = info;
		this.bean = bean;
		this.beanId = beanId;
		this.initTime = initialDuration;
		this.intervTime = intervalDuration;
		isActive = true;
		this.timer = new java.util.Timer();
		this.myTimerHandle = new TimerHandleImpl(this);
		this.timeoutMethod = timeoutMethod;
		this.container = c;
		this.createTime = System.currentTimeMillis();
		TimerTask ttask = new MyTimerTask(this);
		timer.schedule(ttask, initTime, intervTime);
	}
	
	/**
	 * Single-action timer at a date; both initTime and intervTime stay -1, so the task cancels the
	 * timer after it runs.
	 */
	public TimerImpl(Date expiration, Serializable info, Object bean, Method timeoutMethod, CommonContainer c, Object beanId)
	{
		enlistTxIfAny();
		this.info = info;
		this.bean = bean;
		this.beanId = beanId;
		this.initDate = expiration;
		isActive = true;
		this.timer = new java.util.Timer();
		this.myTimerHandle = new TimerHandleImpl(this);
		this.timeoutMethod = timeoutMethod;
		this.container = c;
		this.createTime = System.currentTimeMillis();
		TimerTask ttask = new MyTimerTask(this);
		timer.schedule(ttask, initDate);
	}
	
	/**
	 * Repeating timer whose first run is at initialExpiration, then one every intervalDuration ms.
	 */
	public TimerImpl(Date initialExpiration, long intervalDuration, Serializable info, Object bean, Method timeoutMethod, CommonContainer c, Object beanId)
	{
		enlistTxIfAny();
		this.info = info;
		this.bean = bean;
		this.beanId = beanId;
		this.initDate = initialExpiration;
		this.intervTime = intervalDuration;
		isActive = true;
		this.timer = new java.util.Timer();
		this.myTimerHandle = new TimerHandleImpl(this);
		this.timeoutMethod = timeoutMethod;
		this.container = c;
		this.createTime = System.currentTimeMillis();
		TimerTask ttask = new MyTimerTask(this);
		timer.schedule(ttask, initDate, intervTime);
	}
	
	/**
	 * Also sets hasSetTimeoutMethod, so MyTimerTask.getMethodName uses m without looking it up
	 * again.
	 */
	public void setTimeoutMethod(Method m)
	{
		timeoutMethod = m;
		hasSetTimeoutMethod = true;
	}
	
	/**
	 * A second cancel, or a cancel after a single-action timer has run, throws
	 * NoSuchObjectLocalException because isActive is already false.
	 */
	public void cancel() 
	{
		if(!isActive)
		{
			throw new NoSuchObjectLocalException();
		}
		if(xaResrc == null)//not yet enlisted in a transaction, so enlist in the current one if any
		{
			enlistTxIfAny();
		}
		isActive = false;
		this.cancleTime = System.currentTimeMillis();
		timer.cancel();
	}

	public TimerHandle getHandle() 
	{
		return myTimerHandle;
	}

	public Serializable getInfo()
	{
		return info;
	}

	public Date getNextTimeout() 
	{
		return new Date(System.currentTimeMillis() + getTimeRemaining());
	}

	/**
	 * temp is the time since the first expiry; a negative value means that expiry is still ahead,
	 * and its size is returned. After it, a repeating timer returns the gap to the next multiple
	 * of the interval. Example: created at 0 with initTime 1000 and interval 500, at time 1700
	 * temp is 700 and n is 1, giving 2*500-700 = 300, since the next run is at 2000.
	 */
	public long getTimeRemaining()
	{
		long currentTime = System.currentTimeMillis();
		long temp;
		if(initDate == null)
			temp = currentTime - this.createTime - initTime; 
		else 
			temp = currentTime - initDate.getTime();
		if(temp < 0)
		{
			temp = -1 * temp;
			return temp;
		}
		// Intervals of -1 (single action) and 0 skip this step, which also avoids dividing by
		// zero.
		if((intervTime != -1)&&(intervTime != 0))
		{
			int n = (int) (temp / intervTime);
			temp = (n+1) * intervTime - temp;
		}
		return temp;
	}

	/**
	 * Two timers are equal when they share the same java.util.Timer and, if both have info, their
	 * infos are equal; a null info on either side does not count against equality.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)return true;
		boolean result = false;
		if((obj != null)&&(obj instanceof TimerImpl))
		{
			TimerImpl tmpTimer = (TimerImpl)obj;
			if(this.timer.equals(tmpTimer.timer))
			{
				result = true;
				if((this.info != null)&&(tmpTimer.getInfo() != null))
				{
					if(!this.info.equals(tmpTimer.getInfo()))
						result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Hashes only the java.util.Timer, which agrees with equals because equal timers must share
	 * it.
	 */
	@Override
	public int hashCode()
	{
		return this.timer.hashCode();
	}

	/**
	 * Asks the transaction manager for the caller's transaction; when there is none, nothing is
	 * enlisted and xaResrc stays null. Failures while enlisting are printed and leave EverTxState
	 * unchanged, although xaResrc has already been set.
	 */
	protected void enlistTxIfAny()//enlist current transaction(if any)
	{
		TransactionManager tm = TxFactory.getTransactionManager();
		try 
		{
			Transaction currentTx = tm.getTransaction();
			if(currentTx != null)//currently transaction exists
			{
				xaResrc = new XAResourceImpl(this, currentTx);//whatever the timer is cancled or implemented, it needs a resource to determine what to do
				try
				{
					currentTx.enlistResource(xaResrc);
					EverTxState = TX_NOWIN;
				} catch (IllegalStateException e) 
				{
					e.printStackTrace();
				} catch (RollbackException e)
				{
					e.printStackTrace();
				} catch (SystemException e)
				{
					e.printStackTrace();
				}				
			}
		} catch (SystemException e1)
		{
			e1.printStackTrace();
		}
	}
	
	public Object getCreator()
	{
		return this.bean;
	}

	public long getInitTime()
	{
		return initTime;
	}

	public Date getInitDate()
	{
		return initDate;
	}

	public long getIntervTime()
	{
		return intervTime;
	}

	public boolean isActive() 
	{
		return isActive;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public long getCancleTime()
	{
		return cancleTime;
	}

	/**
	 * MyTimerTask uses this to cancel the thread of a single-action timer after its run.
	 */
	public java.util.Timer getTimer()
	{
		return timer;
	}

	public void setTimer(java.util.Timer timer)
	{
		this.timer = timer;
	}

	public Method getTimeoutMethod()
	{
		return timeoutMethod;
	}
}
