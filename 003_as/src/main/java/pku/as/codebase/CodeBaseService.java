package pku.as.codebase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.ServiceBase;

public class CodeBaseService extends ServiceBase implements
		CodeBaseServiceMBean {

	private static final Log logger = LogFactory.getLog(CodeBaseService.class);

	private static int DEFAULT_PORT = 8077;

	private static int DEFAULT_WORKERNUM = 2;

	private String webRoot;

	private int port = DEFAULT_PORT;

	private String host;

	private int workerNum = DEFAULT_WORKERNUM;

	private HttpServer httpServer;

	public CodeBaseService() throws Exception {
		super();
	}

	protected void initService() throws Exception {
		webRoot = System.getProperty("pkuas.codebase");
		host = System.getProperty("pkuas.localhost");
	}

	@Override
	protected void startService() throws Exception {
		initService();

		String codebase = "http://" + host + ":" + port + "/";
		System.setProperty("java.rmi.server.codebase", codebase);

		logger.info("Codebase : " + codebase);

		logger.info("Woker threads:" + workerNum);
		httpServer = new HttpServer(getServiceName(), host, port, webRoot,
				workerNum);
		httpServer.start();
	}

	@Override
	protected void stopService() throws Exception {
		// Closing the socket ends the server thread; the port is free once the thread has left
		// its accept, so the next start can bind it.
		if (httpServer != null) {
			httpServer.shutdown();
			httpServer.join();
		}
	}

	/**
	 * Port and worker count are read only when startService builds the server, so these setters
	 * take effect at the next start.
	 */
	public void setWorkerNumber(int num) {
		this.workerNum = num;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getServiceName() {
		return "CodeBase Service";
	}
}
