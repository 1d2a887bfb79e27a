package pku.as.examples.calc;

/**
 * Remote business interface of the EJB 3.0 calculator, bound as examples/Calculator@Remote.
 */
public interface Calculator {

	int add(int a, int b);

	/**
	 * The greeting of the EJB 2.0 greeter, reached through the injected home.
	 */
	String greet(String name);

	/**
	 * For the role manager only.
	 */
	String audit();

	/**
	 * Inserts a row into jdbc_1, then fails: the container rolls the insert back.
	 */
	void recordAndFail(String value);

	/**
	 * Number of rows recorded.
	 */
	int count();
}
