package pku.as.services.message;

/**
 * 存储消息的额外信息，客户端可以根据需求来选择是否在发送消息的同时发送这些数据
 *
 */
public interface ManagementDataType {
	
	/**
	 * 消息事务引用
	 */
	Object getObjectRef();
	
	/**
	 * 消息是否包含事务信息
	 */
	boolean getTransactionInfo();
	
	/**
	 * 发布订阅者模式 是否是持久的
	 */
	boolean getSubscriptionDurable();
	
	/**
	 * 获取消息的ID
	 */
	String getMSGID();
	
	/**
	 * 获取消息发送到JMSServer上的时间
	 */
	long getMSGSentTime();
	
	/**
	 * 获取消息在JMSServer上接收的时间
	 */
	long getMSGReceivedTime();
	
	/**
	 * 获取消息的过期时间
	 */
	long getMSGExpiredTime();
	
	/**
	 * 获取生产者信息
	 */
	String getProducerDestination();
	
	/**
	 * 获取消费者信息
	 */
	String getConsumerOrigin();

}
