/*
 * Keeps, for one bean class, the ordered interceptor chains: one list of interceptor method and
 * class pairs per lifecycle event, and one around-invoke list per business method. The constructor
 * builds empty lists and treats every public method of the bean class without @AroundInvoke,
 * @PostConstruct or @PreDestroy as a business method. InterceptorMeta entries are then prepended,
 * and the getters hand out the stored lists themselves, so interceptors have to be added before
 * the chains are read.
 */
package pku.as.aop;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.interceptor.AroundInvoke;

import pku.as.aop.api.BeanTypeInterceptor;
import pku.as.aop.api.InterceptorMeta;
import pku.as.aop.api.MethodClassBind;

public class BeanTypeInterceptorImpl implements BeanTypeInterceptor
{
	/* 某个声明周期事件对应的系统级interceptor bean类型及对应的方法 
	 * 因还存在各种声明周期的自定义方法，还需进一步进行处理
	 * */
	Map<InterceptorType,List<MethodClassBind>> classInterceptors ;
	/* 某个业务方法对应的系统级interceptor bean类型及对应的方法 
	 * 因还存在各种声明周期的自定义方法，还需进一步进行处理
	 * */	
	Map<Method,List<MethodClassBind>> methodInterceptors ;
	/*对应的Bean所有业务方法*/
	Collection<Method> bussinessMethods ;
	
	/* 该Bean所有interceptors,系统层+Bean层面配置的 */
	List<Class>      interceptors;
	/* 所有Interceptor Bean对应的实例 */
	List<Object> instances;
	/* 拦截的Bean对应的类型*/
	Class beanClass;
	
	public BeanTypeInterceptorImpl(Class beanClass)
	{
		this.beanClass = beanClass;
		this.classInterceptors = new HashMap<InterceptorType,List<MethodClassBind>>();
		this.methodInterceptors = new HashMap<Method,List<MethodClassBind>>();
		// Every type except NOINTERCEPTER and AROUNDINVOKE gets a list, so POSTACTIVATE and
		// PREPASSIVATE start with empty lists too.
		for (InterceptorType type :InterceptorType.values())
		{
			if (type != InterceptorType.NOINTERCEPTER
					&& type != InterceptorType.AROUNDINVOKE)
				this.classInterceptors.put(type,new ArrayList<MethodClassBind>());
		}
		this.interceptors = new ArrayList<Class>();
		this.instances = new ArrayList<Object>();
		this.bussinessMethods = new ArrayList<Method>();
		//需要初始化 对应每个业务方法aroundinvoke list
		for (Method m: beanClass.getMethods())
		{
			// getMethods returns public methods only, inherited ones included, so a non-public or
			// annotated method gets no around-invoke list.
			if (getMethodInterceptorType(m)
					== InterceptorType.NOINTERCEPTER)
			{
				this.methodInterceptors.put(m, new ArrayList<MethodClassBind>());
				this.bussinessMethods.add(m);

			}
		}
		//Bean定义的interceptor需转换为相应的MethodClass					
		handleBeanDefinedInterceptor();		
	}
	
	private InterceptorType getMethodInterceptorType(Method m)
	{
		if (null != m.getAnnotation(AroundInvoke.class))
		{
			return InterceptorType.AROUNDINVOKE;
		}
		else if (null != m.getAnnotation(PostConstruct.class))
		{
			return InterceptorType.POSTCONSTRUCT;
		}
		else if (null != m.getAnnotation(PreDestroy.class))
		{
			return InterceptorType.PREDESTROY;
		}
		return InterceptorType.NOINTERCEPTER;
	}
	
	private void handleBeanDefinedInterceptor()
	{
		//TODO 遗留 
	}
	

	@Override
	public void addSystemInterceptors2Front(List<InterceptorMeta> imList)
	{		
		// Walks back to front while each step prepends, so the chains end in imList order: for [A,
		// B], B goes to index 0 first, then A, giving [A, B]. The class list is appended to, so it
		// ends as [B, A].
		ListIterator<InterceptorMeta> lit = imList.listIterator(imList.size());
		while(lit.hasPrevious())
		{
			this.addSystemInterceptor2Front(lit.previous());
		}
	}

	@Override
	public void addSystemInterceptor2Front(InterceptorMeta im)
	{
		this.interceptors.add(im.getIntercepterClass());
		for (InterceptorType type : InterceptorType.values())
		{			
			Method interceptorMethod = im.getMethod(type);
			MethodClassBind mcb = new MethodClassBind(interceptorMethod,im.getIntercepterClass());
			// Only types the interceptor has a method for are wired: an around-invoke method is
			// put at index 0 of every business method's list, and a lifecycle method at index 0 of
			// that event's list.
			if (type != InterceptorType.NOINTERCEPTER && interceptorMethod != null)
				if (type == InterceptorType.AROUNDINVOKE)
				{
					for (Method m : this.bussinessMethods)
					{
						this.methodInterceptors.get(m).add(0, mcb);
					}
				}
				else
				{
					this.classInterceptors.get(type).add(0,mcb);
				}
		
		}
	}
	
	@Override
	public List<MethodClassBind> getMethodClassBindList4BeanAround(Method m)
	{
		// Null for any method that is not a business method.
		return this.methodInterceptors.get(m);
	}


	@Override
	public List<MethodClassBind> getMethodClassBindList4LifeCycle(
			InterceptorType type)
	{
		// Null for AROUNDINVOKE and NOINTERCEPTER, which have no lifecycle list.
		return this.classInterceptors.get(type);
	}


	@Override
	public List<Class> getInterceptorClassList()
	{
		return this.interceptors;
	}

}
