package pku.as.message.jmsadapter.joram;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.objectweb.joram.client.jms.Destination;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.admin.User;

import fr.dyade.aaa.agent.AgentServer;
import pku.as.message.jms.provider.adapter.spi.AbstractCFFactory;
import pku.as.message.jms.provider.adapter.spi.JMSProviderAdapter;
import pku.as.utility.FileUtil;

/**
 * Adapter of the JORAM provider. Embedded, it runs JORAM server 0 in this JVM, listening on the
 * TCP port of the Kernel property JoramPort (default 16010), with its storage under
 * pkuas.repository/joram; else it works with the JORAM server at url ("host:port"). Clients
 * connect as the user anonymous; the destinations are free to read and write.
 */
public class JORAMAdapter implements JMSProviderAdapter {

	private static Log logger = LogFactory.getLog(JORAMAdapter.class);

	public static final String PORT_PROPERTY = "JoramPort";

	private boolean embedded;

	private JORAMCFFactory cfFactory;

	private Hashtable<String, Destination> destinations = new Hashtable<String, Destination>();

	public void start(boolean embedded, String url) throws Exception {
		this.embedded = embedded;
		String host;
		int port;
		if (embedded) {
			host = System.getProperty("pkuas.localhost", "localhost");
			port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "16010"));
			startServer(port);
		} else {
			host = url.substring(0, url.lastIndexOf(':'));
			port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
		}
		AdminModule.connect(host, port, "root", "root", 60);
		User.create("anonymous", "anonymous");
		cfFactory = new JORAMCFFactory(host, port);
		logger.info("JORAM server at " + host + ":" + port + (embedded ? " (embedded)" : ""));
	}

	/**
	 * Starts server 0 with a fresh configuration: a connection manager for root and the TCP proxy
	 * on port; no persistence.
	 */
	private void startServer(int port) throws Exception {
		File dir = new File(System.getProperty("pkuas.repository", "run"), "joram").getAbsoluteFile();
		FileUtil.deleteFile(dir.getPath());
		dir.mkdirs();
		String conf = "<?xml version=\"1.0\"?>\n<config>\n"
				+ "  <property name=\"Transaction\" value=\"fr.dyade.aaa.util.NullTransaction\"/>\n"
				+ "  <server id=\"0\" name=\"S0\" hostname=\"localhost\">\n"
				+ "    <service class=\"org.objectweb.joram.mom.proxies.ConnectionManager\" args=\"root root\"/>\n"
				+ "    <service class=\"org.objectweb.joram.mom.proxies.tcp.TcpProxyService\" args=\"" + port + "\"/>\n"
				+ "  </server>\n</config>\n";
		OutputStream out = new FileOutputStream(new File(dir, AgentServer.DEFAULT_CFG_FILE));
		try {
			out.write(conf.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		System.setProperty(AgentServer.CFG_DIR_PROPERTY, dir.getPath());
		AgentServer.init((short) 0, new File(dir, "s0").getPath(), null);
		AgentServer.start();
	}

	public void stop() throws Exception {
		AdminModule.disconnect();
		if (embedded) {
			AgentServer.stop();
		}
	}

	public Queue createQueue(String name) throws Exception {
		org.objectweb.joram.client.jms.Queue queue = org.objectweb.joram.client.jms.Queue.create(name);
		register(name, queue);
		return queue;
	}

	public Topic createTopic(String name) throws Exception {
		org.objectweb.joram.client.jms.Topic topic = org.objectweb.joram.client.jms.Topic.create(name);
		register(name, topic);
		return topic;
	}

	/**
	 * Makes a new destination free to read and write, and keeps it under its name.
	 */
	private void register(String name, Destination dest) throws Exception {
		dest.setFreeReading();
		dest.setFreeWriting();
		destinations.put(name, dest);
	}

	public void deleteDestination(String name) throws Exception {
		Destination dest = destinations.remove(name);
		if (dest == null) {
			throw new IllegalArgumentException("No JORAM destination " + name);
		}
		dest.delete();
	}

	public AbstractCFFactory getFactoryForConnectionFactory() {
		return cfFactory;
	}
}
