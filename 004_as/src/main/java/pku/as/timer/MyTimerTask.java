/*
 * Runs when a TimerImpl expires. It works out the bean's timeout method, then asks the timer's
 * container to invoke that method through an invocation request, and retries the call once if the
 * timer's transaction state says rollback. The timeout method is looked up by name, with a single
 * Timer parameter, on the creator's class and its superclasses; when no method was given,
 * ejbTimeout is used. The method found is stored back on the timer. A single-action timer, marked
 * by an interval of -1, is cancelled after its run.
 */
package pku.as.timer;

import java.lang.reflect.Method;
import java.util.TimerTask;

import pku.as.container.invocation.InvocationRequest;
import pku.as.invocation.InvocationRequestImpl;

public class MyTimerTask extends TimerTask
{
	private TimerImpl myTimer;
	
	public MyTimerTask(TimerImpl timer)
	{
		this.myTimer = timer;
	}
	
	public Object getTimerCreator()
	{
		if(myTimer.getCreator() == null)
			throw new NullPointerException("Timer Creator is null!");
		return myTimer.getCreator();
	}
	
	/**
	 * Climbs the class chain from c looking for a public method with this name that takes one
	 * Timer. It returns null once the chain runs past Object, and also when a SecurityException is
	 * thrown.
	 */
	public Method getSuperTimeoutMethod(Class c, String methodName)
	{
		if(c == null)
			return null;
		Method tmethod = null;
		try
		{
				tmethod = c.getMethod(methodName, new Class[]{javax.ejb.Timer.class});
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
			tmethod = getSuperTimeoutMethod(c.getSuperclass(), methodName);
		}
		return tmethod;
	}
	
	/**
	 * Returns the timeout method's name and resolves the method first if it has not been set
	 * explicitly. A given method is looked up again on the creator's class by its name; if it
	 * can't be found, this throws. With no method given, ejbTimeout is looked up, and if that is
	 * missing too, the null check below throws. The resolved method is written back through
	 * setTimeoutMethod, so later runs take the early return.
	 */
	public String getMethodName()
	{
		Method method = myTimer.getTimeoutMethod();
		Method tmethod = null;
		if(myTimer.hasSetTimeoutMethod)//if setTimeoutMethod has set timeout method
			return method.getName();
		if(method != null)
		{
			try
			{
				tmethod = myTimer.getCreator().getClass().getMethod(method.getName(), new Class[]{javax.ejb.Timer.class});
			} catch (SecurityException e) 
			{
				e.printStackTrace();
			} catch (NoSuchMethodException e)
			{
				tmethod = getSuperTimeoutMethod(myTimer.getCreator().getClass(), method.getName());
				if(tmethod == null)
					throw new RuntimeException("no such timeout method named " + method.getName());
				else
					method = tmethod;
			}
		}
		else
		{
			
			try
			{
				method = myTimer.getCreator().getClass().getMethod("ejbTimeout", new Class[]{javax.ejb.Timer.class});
			} catch (SecurityException e)
			{
				e.printStackTrace();
			} catch (NoSuchMethodException e)
			{
				tmethod = getSuperTimeoutMethod(myTimer.getCreator().getClass(), "ejbTimeout");
				if(tmethod == null)
					System.out.println("no such timeout method named : ejbTimeout");
				else
					method = tmethod;
			}
		}
		if(method == null)
			throw new NullPointerException("time out method is null.");
		myTimer.setTimeoutMethod(method);
		return method.getName();
	}

	@Override
	public void run() 
	{
		// A bean without its timeout method is only printed, as the failures below are, so the
		// timer thread keeps running.
		String methodName = null;
		try
		{
			methodName = getMethodName();
		} catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		if(methodName == null)
		{
			System.out.println("Timer is expired, but No Timeout Method.");
			return ;
		}
		if(myTimer.container != null)
		{
			// The timer itself is the single argument, matching the Timer parameter of the timeout
			// method.
			InvocationRequest request = new InvocationRequestImpl(myTimer.beanId, myTimer.getTimeoutMethod(), new Object[]{myTimer});
			// The containers run a timeout as a home call: no client object is behind it.
			request.setIsHome(true);
			try
			{
				myTimer.container.invoke(request);
				if(myTimer.EverTxState == TimerImpl.TX_ROLLBACK)//running timeout wants to rollback
				{
					myTimer.container.invoke(request);//retry once again
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// A single-action timer has expired once its timeout has run.
		if(myTimer.getIntervTime() == -1)
		{
			// Being marked inactive makes a later cancel() throw and lets
			// TimerServiceImpl.getTimers drop this timer.
			myTimer.isActive = false;
			myTimer.getTimer().cancel();
		}
	}
}
