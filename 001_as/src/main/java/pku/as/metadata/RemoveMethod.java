package pku.as.metadata;

import java.lang.reflect.Method;

/**
 * A remove method of a stateful bean.
 */
public class RemoveMethod {

	private Method removeMethod;

	public RemoveMethod(Method removeMethod) {
		this.removeMethod = removeMethod;
	}

	public Method getRemoveMethod() {
		return removeMethod;
	}
}
