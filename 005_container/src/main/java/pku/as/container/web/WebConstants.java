/*
 * Integer result codes for web module deploy, undeploy and redeploy operations, where zero means
 * success.
 */
package pku.as.container.web;

public class WebConstants {
	/**
	 * Web模块部署、卸载
	 */
	public static final int OPPERATION_SUCCESS = 0;
	
	public static final int APP_ALLREADY_DEPLOYED = 1;
	
	public static final int ERROR_WHEN_OPERATION = 2;
	
	/**
	 * Web模块re-deploy
	 */
	public static final int ERROR_REDEPLOY_START_FAIL = 3;
	
	public static final int ERROR_REDEPLOY_STOP_FAIL = 4;
}
