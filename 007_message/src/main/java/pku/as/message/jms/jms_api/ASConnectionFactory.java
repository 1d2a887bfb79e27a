/*
 * Creates ASConnection objects, handing each one this factory, its JMXManager and the provider
 * factory so the connection can build its own XA and plain provider connections.
 */
package pku.as.message.jms.jms_api;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import pku.as.message.jms.provider.adapter.spi.AbstractCFFactory;
import pku.as.services.message.JMXManager;

public class ASConnectionFactory implements ConnectionFactory {

    private static final long serialVersionUID = 1L;
    
    protected JMXManager jmxManager;

    protected AbstractCFFactory momFactory;
    
    public ASConnectionFactory(JMXManager jmxManager, AbstractCFFactory momFactory) {
        this.jmxManager = jmxManager;
        this.momFactory = momFactory;
    }
    
	public Connection createConnection() throws JMSException {
		return new ASConnection(this, jmxManager, momFactory);
	}

	public Connection createConnection(String userName, String password)
			throws JMSException {
		// The credentials are forwarded to both provider connections by the ASConnection
		// constructor.
		return new ASConnection(this, userName, password,
							    jmxManager,	momFactory);
	}
}
