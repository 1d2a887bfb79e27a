/*
 * Scans a class's public methods once, at construction, and records which method carries
 * @AroundInvoke, @PostConstruct or @PreDestroy. getMethod then answers per InterceptorType and
 * returns null for types with no such method.
 */
package pku.as.aop;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.interceptor.AroundInvoke;

import pku.as.aop.api.InterceptorMeta;

public class InterceptorMetaImpl implements InterceptorMeta
{
	Class intercepterClass;
	Map<InterceptorType,Method> intercepterType2Method;
    
    private InterceptorType getMethodAroundType(Method m) {
        // An annotation earlier in this chain wins, so a method with both @AroundInvoke and
        // @PostConstruct counts only as around-invoke.
        if (null != m.getAnnotation(AroundInvoke.class)){
            return InterceptorType.AROUNDINVOKE;
        }
        else if (null != m.getAnnotation(PostConstruct.class)){
            return InterceptorType.POSTCONSTRUCT;
        }
        else if (null != m.getAnnotation(PreDestroy.class)){
            return InterceptorType.PREDESTROY;
        }
        
        return InterceptorType.NOINTERCEPTER;
    }

	public InterceptorMetaImpl(Class intercepterClass)
	{
		this.intercepterClass = intercepterClass;
		this.intercepterType2Method = new HashMap<InterceptorType,Method>();
		process();
	}
	
	private void process()
	{
		// Covers public methods, inherited ones included; when two methods map to the same type,
		// the later one in the array replaces the earlier, and that array order is not fixed.
		for (Method m: this.intercepterClass.getMethods())
		{
			InterceptorType it = getMethodAroundType(m);
			if (it != InterceptorType.NOINTERCEPTER)
			{
				this.intercepterType2Method.put(it,m);
			}
			
		}
	}

	@Override
	public Method getMethod(InterceptorType type)
	{
		// Null for NOINTERCEPTER, POSTACTIVATE and PREPASSIVATE, since process stores only the
		// three annotated types.
		return this.intercepterType2Method.get(type);
	}

	@Override
	public Class getIntercepterClass()
	{
		return this.intercepterClass;
	}

}
