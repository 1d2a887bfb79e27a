package pku.as.container.web;

import pku.as.metadata.WebAppSecurityInfo;

/*******************************************************************************
 * 虚拟应用，通过此接口实现对正对Web应用的管理
 *
 */
public interface VirtualApp {
     /**
     * 获取当前虚拟应用的context path
     *
     * @return String context path
     */
     public String getContextPath();
     /**
     * 取得本地访问Web应用使用的URI
     *
     * @return String 本地URI
     */
     public String getLocalPath();
    /**
     * 返回当前应用的SecurityInfo
     *
     *@return WebAppSecurityInfo 安全信息
     */
    public WebAppSecurityInfo getSecurityInfo();

	/************************************************************************
	 * 在生产环境中启动一个虚拟应用
	 * @throws Exception
	 */
	public void start() throws Exception;
	/********************************************************************************
	 * 在生产环境中停止一个虚拟应用
	 * @throws Exception
	 */
	public void stop() throws Exception;

}
