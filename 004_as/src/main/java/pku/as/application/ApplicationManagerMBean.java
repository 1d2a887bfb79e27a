package pku.as.application;

/**
 * Management operations of the application manager (MBean Service:type=ApplicationManager).
 * Application names are the archives' file names in the applications folder.
 */
public interface ApplicationManagerMBean {

	public boolean deployApp(String fileName);

	public boolean undeployApp(String appName);

	public boolean redeployApp(String appName);

	public boolean startApp(String appName);

	public boolean stopApp(String appName);

	public Application getApplication(String appName);

	public void stopAutoDeploy();

	public void startAutoDeploy();

	public boolean isAutomated();

	public void setAutomated(boolean isAutomated);

	public long getDelayTime();

	public void setDelayTime(long time);

	public boolean isToolDeploying();

	public void setToolDeploying(boolean toolDeploying);
}
