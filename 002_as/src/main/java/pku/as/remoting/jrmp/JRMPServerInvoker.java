package pku.as.remoting.jrmp;

import java.lang.reflect.Method;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.InvocationResponse;
import pku.as.container.remoting.IntraVMInvoker;
import pku.as.container.remoting.Invoker;
import pku.as.container.remoting.InvokerDaemon;
import pku.as.container.remoting.Servant;
import pku.as.invocation.MarshalledInvocationRequest;
import pku.as.remoting.RemoteInvoker;
import pku.as.utility.GUID;
import pku.as.utility.ThreadExecutor;
import pku.as.utility.ThreadExecutorFactory;

/**
 * The server-side of JRMP remote invoker. It is a RMI invoker, which is
 * basically a JRMP server. It proxies the call to the registered servants.
 */
public class JRMPServerInvoker extends RemoteServer implements RemoteInvoker,
		InvokerDaemon {
	private static final long serialVersionUID = 5316237393345907995L;

	// Port value that lets RMI pick any free port.
	public static final int ANONYMOUS_PORT = 0;

	// Port.
	protected int port = ANONYMOUS_PORT;

	// Client socket factory.
	protected RMIClientSocketFactory clientSocketFactory;

	// Server socket factory.
	protected RMIServerSocketFactory serverSocketFactory;

	// Guid.
	protected GUID guid = new GUID();

	// Servants running in this server. servantName ==> servant.
	protected Map<String, Servant> servants;

	// Servants' method map. servantName ==> <HashMethod ==> method>.
	protected Map<String, Map> methodMaps;

	// The proxy to be returned.
	protected Invoker proxy;

	// The stub of this object.
	protected RemoteInvoker invokerStub;

	// the jvm thread excutor instance .
	protected Executor jvmExcutor;

	// Thread executor.
	protected ThreadExecutor executor;

	// stamp ==> response.
	protected HashMap results = new HashMap();

	private static Log logger = LogFactory.getLog(JRMPServerInvoker.class);

	/**
	 * Construction.
	 */
	public JRMPServerInvoker() {
		servants = new HashMap();
		methodMaps = new HashMap();

		this.jvmExcutor = ThreadExecutorFactory.getDefaultThreadExecutor();
		this.executor = ThreadExecutorFactory.getDefaultExecutor();

	}

	/**
	 * @param port
	 */
	public JRMPServerInvoker(int port) {
		this();
		setPort(port);

	}

	/**
	 * Return the stub of this object.
	 * 
	 * @return
	 */
	public Remote getStub() {
		return invokerStub;
	}

	/**
	 * Set up the port exported.
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Get the exported port.
	 * 
	 * @return
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Get the proxy to client-side.
	 */
	public Invoker getProxy() {
		return this.proxy;
	}

	/**
	 * Register a servant to the server.
	 */
	public void registerServant(Servant servant) {
		// Register servants.
		servants.put(servant.getServantName(), servant);

		// Construct the method map.
		Map<Long, Method> tmap = new HashMap<Long, Method>();

		Class[] clazz = servant.getHomeInterfaces(); // Home interface.
		setupMethodMap(clazz, tmap);
		clazz = servant.getLocalHomeInterfaces(); // Local Home Interface.
		setupMethodMap(clazz, tmap);
		clazz = servant.getRemoteInterfaces(); // Remote interface.
		setupMethodMap(clazz, tmap);
		clazz = servant.getLocalInterfaces(); // Local interface.
		setupMethodMap(clazz, tmap);

		methodMaps.put(servant.getServantName(), tmap); // register the method
		// map.
	}

	/**
	 * Set up method map given class.
	 * 
	 */
	private void setupMethodMap(Class[] clazz, Map<Long, Method> map) {
		if (clazz == null)
			return;
		for (int i = 0; i < clazz.length; i++) { // for every class.
			Method[] methods = clazz[i].getMethods(); // get all the public
			// methods.
			for (int j = 0; j < methods.length; j++)// for every method.
				map.put(new Long(MarshalledInvocationRequest
						.calculateHash(methods[j])), methods[j]); // set up
			// the map.
		}
	}

	/**
	 * Start the server.
	 */
	public void start() throws Exception {
		export();

		// Set up the proxy = JRMPInvokerProxy(this).
		proxy = new JRMPInvokerProxy(this);

		// Register the proxy object to MVM.
		// It will be accessed by others in case the client and the server of
		// JRMPeerContainer
		// are deployed in the same MVM.
		IntraVMInvoker.registerInvoker(guid, proxy);

	}

	/**
	 * Stop the server.
	 */
	public void stop() throws Exception {

		try {
			unexport();
		} catch (Throwable e) {
			throw e;

		}
		IntraVMInvoker.deRegisterInvoker(guid);

		invokerStub = null;

		proxy = null;

		servants.clear();
		servants = null;

		methodMaps.clear();
		methodMaps = null;
	}

	/**
	 * Invoke a request on the servant it names and return the response
	 * wrapped in a MarshalledObject.
	 */
	public Object invoke(InvocationRequest request) throws Exception {
		try {
			MarshalledInvocationRequest mir = (MarshalledInvocationRequest) request;

			String sname = mir.getServantName();
			Servant servant = servants.get(sname);// get the servant within the
			// invocation.

			mir.setMethodMap(methodMaps.get(sname)); // put the method map into the invocation.
			mir.setMethod(mir.getHash2Method()); // set up the method.

			InvocationResponse result = servant.invoke(mir);

			return new MarshalledObject(result);

		} finally {
			// interrupted the current thread.
			Thread.interrupted();
		}
	}

	/**
	 * Get the guid.
	 */
	public GUID getGUID() throws Exception {
		return guid;
	}

	/**
	 * Export the stub object and listen on port.
	 */
	protected void export() throws Exception {
		// Create a stub.
		invokerStub = (RemoteInvoker) UnicastRemoteObject.exportObject(this,
				port);
	}

	/**
	 * Unexport the stub.
	 */
	protected void unexport() throws Exception {
		UnicastRemoteObject.unexportObject(this, true);
	}

	/**
	 * The task to invoke the EJB call. It records the response under its
	 * stamp when it finishes the call.
	 */
	class Task implements Runnable {
		MarshalledInvocationRequest mir = null;

		Object stamp = null;

		Task(Object stamp, MarshalledInvocationRequest mir) {
			this.stamp = stamp;
			this.mir = mir;
		}

		/**
		 * Perform the invocation.
		 */
		public void run() {
			try {
				String sname = mir.getServantName();
				Servant servant = servants.get(sname);// get the servant within
				// the invocation.
				mir.setMethodMap(methodMaps.get(sname)); // put the method map into the invocation.
				mir.setMethod(mir.getHash2Method()); // set up thr method.

				String id = (mir.getId() == null) ? "null" : mir.getId().toString();

				String type = null;

				if (mir.getType() == InvocationRequest.BEAN_TYPE)
					type = "EJB";
				else if (mir.getType() == InvocationRequest.HOME_TYPE)
					type = "Home";
				else if (mir.getType() == InvocationRequest.SERVICE_TYPE)
					type = "Service";
				else
					type = "";

				String info = "Invoke " + type + " on " + sname + ", Method:"
						+ mir.getMethodName() + ", ObjectID:" + id;
				logger.debug(info);

				InvocationResponse response = servant.invoke(mir);

				// Record the result.
				results.put(stamp, response);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

}
