package pku.as.examples.counter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;

/**
 * EJB 3.0 stateless session bean with timers from its EJBContext's TimerService; the container
 * calls the @Timeout method, in a transaction, each time a timer fires.
 */
@Stateless(mappedName = "examples/Ticker")
@Remote(Ticker.class)
public class TickerBean implements Ticker {

	/**
	 * Ticks by timer name, shared by the bean's instances.
	 */
	private static final Map<String, Integer> ticks = new ConcurrentHashMap<String, Integer>();

	@Resource
	private SessionContext ctx;

	public void start(String name, long delay, long interval) {
		if (interval == 0)
			ctx.getTimerService().createTimer(delay, name);
		else
			ctx.getTimerService().createTimer(delay, interval, name);
	}

	public int ticks(String name) {
		Integer n = ticks.get(name);
		return n == null ? 0 : n;
	}

	public List<String> timers() {
		List<String> names = new ArrayList<String>();
		for (Object timer : ctx.getTimerService().getTimers())
			names.add((String) ((Timer) timer).getInfo());
		return names;
	}

	public void cancel(String name) {
		for (Object timer : ctx.getTimerService().getTimers())
			if (name.equals(((Timer) timer).getInfo()))
				((Timer) timer).cancel();
	}

	@Timeout
	public void tick(Timer timer) {
		String name = (String) timer.getInfo();
		ticks.put(name, ticks(name) + 1);
	}
}
