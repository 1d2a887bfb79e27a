package pku.as.examples.ws;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * EJB 3.0 stateless session bean published as the SOAP service ArithmeticService when its module
 * ws.jar deploys (/axis2/services/ArithmeticService).
 */
@Stateless(mappedName = "examples/Arithmetic")
@Remote(Arithmetic.class)
@WebService(serviceName = "ArithmeticService")
public class ArithmeticBean implements Arithmetic {

	@WebMethod
	public int multiply(int a, int b) {
		return a * b;
	}
}
