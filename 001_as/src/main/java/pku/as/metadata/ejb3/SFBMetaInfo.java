/*
 * Finds a stateful bean's lifecycle methods by reflection over beanClass. Methods carrying @Init
 * become InitMethod entries and those carrying @Remove become RemoveMethod entries. Both lists are
 * rebuilt on each call from getMethods(), so only public methods, inherited ones included, are
 * seen.
 */
package pku.as.metadata.ejb3;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Init;
import javax.ejb.Remove;

import pku.as.metadata.InitMethod;
import pku.as.metadata.RemoveMethod;

/**
 * The metadata of one EJB 3.0 stateful session bean: adds its @Init and @Remove methods.
 */
public class SFBMetaInfo extends BeanMetaInfo {

	public List<InitMethod> getInitMethodList() {
		List<InitMethod> list = new ArrayList<InitMethod>();
		for (Method m : beanClass.getMethods()) {
			Init init = m.getAnnotation(Init.class);
			if (init != null) {
				// An @Init with an empty value is named "create"; @Init("createWith") keeps
				// "createWith".
				list.add(new InitMethod(init.value().length() == 0 ? "create" : init.value(), m));
			}
		}
		return list;
	}

	public List<RemoveMethod> getRemoveMethod() {
		List<RemoveMethod> list = new ArrayList<RemoveMethod>();
		for (Method m : beanClass.getMethods()) {
			if (m.isAnnotationPresent(Remove.class)) {
				list.add(new RemoveMethod(m));
			}
		}
		return list;
	}
}
