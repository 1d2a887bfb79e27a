package pku.as.message.jms.provider.adapter.spi;

import javax.jms.Queue;
import javax.jms.Topic;

/**
 * Binds the JMS service to one JMS provider. JMSManagerImpl creates the adapter named by the
 * ProviderAgentClass attribute through its public no-argument constructor, then calls start.
 */
public interface JMSProviderAdapter {

	/**
	 * embedded: run the provider's server inside this JVM; else url ("host:port") locates a
	 * running one.
	 */
	public void start(boolean embedded, String url) throws Exception;

	public void stop() throws Exception;

	public Queue createQueue(String name) throws Exception;

	public Topic createTopic(String name) throws Exception;

	/**
	 * Deletes a queue or topic created through this adapter.
	 */
	public void deleteDestination(String name) throws Exception;

	/**
	 * The factory of the provider's connection factories, plain and XA.
	 */
	public AbstractCFFactory getFactoryForConnectionFactory();
}
