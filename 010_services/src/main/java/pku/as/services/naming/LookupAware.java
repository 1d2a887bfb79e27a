package pku.as.services.naming;

/**
 * 实现命名转换的服务
 * 
 * 
 *
 */
public interface LookupAware {
    /**
     * 根据命名空间的名称去查找资源
     * 
     * @param name
     *            前缀后面的名称[java:global][java:jpp][java:comp]后面的名字
     * @return
     * @throws Exception
     */
    public Object lookupObject(String name) throws Exception;
}
