package pku.as.container.web;

/**
 * Web container operations published through WCManager. The abstract modifiers are redundant,
 * since interface methods are implicitly public abstract.
 */
public interface WCController {

    /**
     * 取得当前Web容器中所有虚拟Host名称
     *
     * @return String[] 当前虚拟Host名称
     */
    public abstract String[] getHostNames();
    /**
     * 取得当前Web容器中所有虚拟Host的引用
     *
     * @return VirtualHost[] 虚拟Host引用
     */
    public abstract VirtualHost[] getVirtualHosts();
    /**
     * 获取当前默认的虚拟Web主机
     *
     * @return VirtualHost 虚拟Web主机
     */
    public abstract VirtualHost getDefaultVirtualHost();
    /**
     * 查找指定的虚拟Web主机
     *
     * @return VirtualHost 虚拟Web主机
     */
    public abstract VirtualHost findHost(String hostName);
    /**
     * Remove Virtual Host
     *
     * @param hostName
     */
    public abstract void removeHost(String hostName);

    public abstract ClassLoader getContainerClassLoader();   
}
