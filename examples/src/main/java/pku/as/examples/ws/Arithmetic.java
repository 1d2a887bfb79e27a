package pku.as.examples.ws;

/**
 * Remote business interface of the EJB 3.0 arithmetic bean, bound as examples/Arithmetic@Remote.
 */
public interface Arithmetic {

	int multiply(int a, int b);
}
