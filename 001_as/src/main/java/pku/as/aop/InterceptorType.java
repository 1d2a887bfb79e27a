package pku.as.aop;

/**
 * Kinds of interceptor methods.
 */
public  enum InterceptorType{
	AROUNDINVOKE,
	POSTCONSTRUCT,
	PREDESTROY,
	/**
	 * Marks a method with none of the recognised annotations.
	 */
	NOINTERCEPTER,
	/**
	 * Annotation scanning never produces this value or the next.
	 */
	POSTACTIVATE,
	PREPASSIVATE
}
