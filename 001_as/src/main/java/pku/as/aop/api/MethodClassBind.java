package pku.as.aop.api;

import java.lang.reflect.Method;

/**
 * An interceptor method and the interceptor class whose instance it is called on.
 */
public class MethodClassBind {

	private Method methodPart;

	private Class classPart;

	public MethodClassBind(Method methodPart, Class classPart) {
		this.methodPart = methodPart;
		this.classPart = classPart;
	}

	public Method getMethodPart() {
		return methodPart;
	}

	public Class getClassPart() {
		return classPart;
	}
}
