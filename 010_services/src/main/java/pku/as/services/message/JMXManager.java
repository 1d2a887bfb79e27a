/*
 * Contract for a component that keeps registered JMSManagementListener instances and announces JMS
 * activity to them: messages sent and received, and the creation and closing of connections,
 * sessions, producers and consumers. Creation events carry the source object with the new
 * resource, producers and consumers also their destination, and consumers whether they are
 * asynchronous. Close events carry only the closed resource.
 */
package pku.as.services.message;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public interface JMXManager {
	
	/**
	 * Interface fields are implicitly public static final, so callers read this name without an
	 * instance.
	 */
	String JNDI_NAME = "pku.as.message.management.api.JMXManager";
	
	/*
	 * 增加JMS消息监听器
	 */
	void addManagementMsgListener(JMSManagementListener listener);
	
	/*
	 * 删除JMS消息监听器
	 */
	void removeManagementMsgListener(JMSManagementListener listener);
	
	/**
	 * 消息发送成功的消息
	 *
	 */
	void fireJMSMessageSentEvent(Object source, Message message);
	
	/**
	 * 接收消息的消息
	 *
	 */
	void fireJMSMessageReceivedEvent(Object source, Message message);
	
	/**
	 * 创建连接的消息
	 *
	 */
	void fireConnectionCreatedEvent(Object source, Connection connection);
	
	/**
	 * 关闭连接的消息
	 *
	 */
	void fireConnectionClosedEvent(Connection connection);
	
	/**
	 * 创建会话的消息
	 *
	 */
	void fireSessionCreatedEvent(Object source, Session session);
	
	/**
	 * 关闭会话的消息
	 *
	 */
	void fireSessionClosedEvent(Session session);
	
	/**
	 * 创建生产者的消息
	 *
	 */
	void fireProducerCreatedEvent(Object source, MessageProducer producer, Destination destination);
	
	/**
	 * 关闭生产者的消息
	 *
	 */
	void fireProducerClosedEvent(MessageProducer producer);
	
	/**
	 * 创建消费者的消息
	 *
	 */
	void fireConsumerCreatedEvent(Object source, 
			MessageConsumer consumer, Destination destination, boolean asynchronous);
	
	/**
	 * 关闭消费者的消息
	 *
	 */
	void fireConsumerClosedEvent(MessageConsumer consumer);

}
