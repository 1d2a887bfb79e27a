package pku.as.metadata.ejb3.impl;

import pku.as.metadata.ejb3.BeanMetaInfo;

/**
 * The interceptor chains of an EJB 3.0 bean class.
 */
public class BeanTypeInterceptorImpl extends pku.as.aop.BeanTypeInterceptorImpl {

	public BeanTypeInterceptorImpl(BeanMetaInfo bmi) {
		super(bmi.getBeanClass());
	}
}
