/*
 * Builds JORAM TCP connection factories for the generic, queue and topic domains, plain and XA.
 * All of them point at the one host and port fixed at construction.
 */
package pku.as.message.jmsadapter.joram;

import javax.jms.ConnectionFactory;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

import org.objectweb.joram.client.jms.tcp.QueueTcpConnectionFactory;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;
import org.objectweb.joram.client.jms.tcp.TopicTcpConnectionFactory;
import org.objectweb.joram.client.jms.tcp.XAQueueTcpConnectionFactory;
import org.objectweb.joram.client.jms.tcp.XATcpConnectionFactory;
import org.objectweb.joram.client.jms.tcp.XATopicTcpConnectionFactory;

import pku.as.message.jms.provider.adapter.spi.AbstractCFFactory;

/**
 * JORAM's TCP connection factories of one server. They are serializable and JNDI-referenceable,
 * so a client JVM looking one up connects to host:port itself.
 */
class JORAMCFFactory extends AbstractCFFactory {

	/**
	 * Host as JORAMAdapter parsed it or read it from pkuas.localhost. It is used unchanged.
	 */
	private String host;

	private int port;

	/**
	 * Package-private. JORAMAdapter.start builds it only after AdminModule.connect to the same
	 * host and port has succeeded.
	 */
	JORAMCFFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Nothing is cached here; each call goes to the JORAM create method again.
	 */
	public ConnectionFactory createMOMConnectionFactory() {
		return TcpConnectionFactory.create(host, port);
	}

	public QueueConnectionFactory createMOMQueueConnectionFactory() {
		return QueueTcpConnectionFactory.create(host, port);
	}

	public TopicConnectionFactory createMOMTopicConnectionFactory() {
		return TopicTcpConnectionFactory.create(host, port);
	}

	/**
	 * The XA factories name the same server as the plain ones, so plain and XA connections opened
	 * from them reach the same destinations.
	 */
	public XAConnectionFactory createMOMXAConnectionFactory() {
		return XATcpConnectionFactory.create(host, port);
	}

	public XAQueueConnectionFactory createMOMXAQueueConnectionFactory() {
		return XAQueueTcpConnectionFactory.create(host, port);
	}

	public XATopicConnectionFactory createMOMXATopicConnectionFactory() {
		return XATopicTcpConnectionFactory.create(host, port);
	}
}
