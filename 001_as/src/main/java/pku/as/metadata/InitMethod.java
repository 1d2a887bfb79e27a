package pku.as.metadata;

import java.lang.reflect.Method;

/**
 * An init method of a stateful bean and the name of the home create method it serves.
 */
public class InitMethod {

	private String value;

	private Method initMethod;

	public InitMethod(String value, Method initMethod) {
		this.value = value;
		this.initMethod = initMethod;
	}

	public String getValue() {
		return value;
	}

	public Method getInitMehtod() {
		return initMethod;
	}
}
