package pku.as.examples.calc;

/**
 * Local business interface of the calculator, bound as examples/Calculator@Local.
 */
public interface CalculatorLocal {

	int add(int a, int b);
}
