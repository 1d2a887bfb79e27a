package pku.as.container.web;

import java.io.IOException;
import java.net.URL;

/**
 * 虚拟Web主机，上层实现需要实现最终的部署、管理
 *
 */
public interface VirtualHost {

	/**
	 * 取得当前Host上所有Application的context path
	 *
	 * @return String[] context path数组
	 */
	 public String[] getAllApps();
     /**
     * 获取制定contextPath的Application对象，对于Manager Server或者是RemoveServer
     * 尚未部署的应用将不被返回；对于Node, 部署一阶段未结束，不返回；所有Server都不返回
     * 正在undeploy的应用。
     *
     * @param contextPath
     * @return VirtualApp 如果不存在，反回 null
     */
     public VirtualApp findApp(String contextPath);
     /**
     * 部署一个应用
     *
     * @param appContextInfo，为StandaloneServer和Node服务
     * @param containerLoader
     * @return VirtualApp
     * @throws IOException
     */
    public VirtualApp deploy(AppContextInfo appContextInfo, ClassLoader containerLoader)
            throws IOException;
     /********************************************************************************
     * 从特定的URI上部署一个应用。注意：contextPath不能和以后要加入的应用重复
     *
     * @param contextInfo
     * @param realPath
     * @param containerLoader
     * @return VirtualApp
     */
    public VirtualApp deploy(AppContextInfo contextInfo,
                             URL realPath,
                             ClassLoader containerLoader 
    ) throws IOException;
    /********************************************************************************
    * 卸载应用，contextPath可以是已经存在的，也可以是不存在的
    * @param contextPath
    */
    public void remove(String contextPath)throws IOException;
}
