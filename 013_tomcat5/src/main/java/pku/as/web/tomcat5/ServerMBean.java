/*
 * Management operations on the web server: connectors are added, configured, paused, resumed and
 * removed by port, plus a debug level getter and setter.
 */
package pku.as.web.tomcat5;

import pku.as.common.mbean.ServiceMBean;

public interface ServerMBean extends ServiceMBean {
	public void addConnector(int port, String protocol);
	public void setConnectorProperty(int port, String key, String value);
	public void removeConnector(int port);
	public void resumeConnector(int port);
	public void pauseConnector(int port);
	public int getDebug();
	public void setDebug(int debug);
}
