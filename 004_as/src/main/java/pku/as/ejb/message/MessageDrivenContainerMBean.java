package pku.as.ejb.message;

import pku.as.ejb.ContainerMBean;

/**
 * Management view of a message-driven container.
 */
public interface MessageDrivenContainerMBean extends ContainerMBean {
}
