package pku.as.metadata.ejb3;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;

/**
 * The metadata of one EJB 3.0 message-driven bean: adds the activation config properties of its
 * @MessageDriven.
 */
public class MDBMetaInfo extends BeanMetaInfo {

	/**
	 * The value of an activation config property ("destination", "destinationType", ...), or null.
	 */
	public String getActivationConfigProperty(String name) {
		MessageDriven md = (MessageDriven) beanClass.getAnnotation(MessageDriven.class);
		for (ActivationConfigProperty p : md.activationConfig()) {
			if (p.propertyName().equals(name)) {
				return p.propertyValue();
			}
		}
		return null;
	}
}
