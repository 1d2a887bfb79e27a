package pku.as.examples.counter;

import java.util.List;

/**
 * Remote business interface of the stateless timer bean, bound as examples/Ticker.
 */
public interface Ticker {

	/**
	 * Starts a timer named name that fires after delay milliseconds, then every interval
	 * milliseconds (0: only once).
	 */
	void start(String name, long delay, long interval);

	/**
	 * How many times the timer named name has fired.
	 */
	int ticks(String name);

	/**
	 * The names of the bean's timers.
	 */
	List<String> timers();

	void cancel(String name);
}
