/*
 * Callback through which a listener receives each JMS management event as a JMX Notification.
 */
package pku.as.services.message;

import javax.management.Notification;

public interface JMSManagementListener {
	
	// JMS消息监听器的消息接口
	void onMessage(Notification notification);
	
}
