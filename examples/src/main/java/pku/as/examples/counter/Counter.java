package pku.as.examples.counter;

/**
 * Remote business interface of the stateful counter, bound as examples/Counter: each lookup is a
 * new counter of its own.
 */
public interface Counter {

	/**
	 * Adds n and returns the new value.
	 */
	int add(int n);

	/**
	 * Adds n, then rolls the transaction back: the counter keeps its value.
	 */
	int addAndRollBack(int n);

	int get();

	/**
	 * Ends the counter and returns its last value; later calls fail.
	 */
	int done();
}
