package pku.as.container.im;

import pku.as.container.ejb.CommonEJBContext;

/**
 * 维护容器中的被管理对象实例池的接口
 */
public interface InstanceManager {
    /**
     * Interface fields are implicitly public static final. These are only default limits, 10
     * pooled and 20 ready instances, and nothing in this interface enforces them.
     */
    final static int DEFAULT_POOL_MAX = 10;
    final static int DEFAULT_READY_MAX = 20;

    /**
     * 声明ICManager准备工作完成，一般用于开辟多线程而进行后台清理工作
     */
    void init();

    /**
     * 判断是否容器中存在提供的key的 JNDI 的实例上下文
     *
     * @param key Object
     * @return boolean
     */
    boolean isEjbContextExist(Object key);

    /**
     * 获取对应的EJBContext
     * <p>若存在可用的EJBContext,即pool中存在可用实例返回pool中实例
     * <p>若没有可用的EJBContext,则返回null
     *
     * @param key Object
     * @return CommonEJBContext
     */
    CommonEJBContext fetch(Object key);

    /**
     * 把实例放入管理列表中, 若存在, 则保持原有实例
     *
     * @param context CommonEJBContext
     * @return boolean
     */
    boolean toReady(CommonEJBContext context);

    /**
     * 把实例放入被管理实例池
     * @param context CommonEJBContext
     */
    void toPool(CommonEJBContext context);

    /**
     * 删除参数对应的EJBContext
     *
     * @param key Object
     * @return boolean
     */
    boolean removeReadyInstance(Object key);

    /**
     * 关闭EJBContext堆管理对象
     */
    void shutdown();

    /**
     * 返回当前的被管理实例池的大小
     * @return long
     */
    long getPoolSize();

    /**
     * 返回当前处于活跃状态的管理实例数
     * @return long
     */
    long getReadySize();
}
