package pku.as.container.invocation;

import java.lang.reflect.Method;

import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.remoting.Invoker;
import pku.as.container.remoting.Servant;

/**
 * Carries one call through the interceptors: its id, method, arguments, target instance, invoker
 * and two separate context sets. Env contexts and service contexts are kept apart, and each is
 * read by integer id.
 */
public interface InvocationRequest {

    /**
     * Type codes returned by getType. As interface fields they are implicitly public static final
     * bytes.
     */
    static final byte BEAN_TYPE = 1;
    /**
     * Marks a call made through a home interface.
     */
    static final byte HOME_TYPE = 2;
    /**
     * Marks a call aimed at a service rather than a bean or home.
     */
    static final byte SERVICE_TYPE = 3;

    /**
     * 设置请求号,整个系统中每个请求的号码是唯一的.
     *
     * @param identifier 请求号
     */
    public void setId(Object identifier);

    /**
     * 获取请求号
     *
     * @return 请求号
     */
    public Object getId();

    /**
     * 设置请求的参数
     *
     * @param arguments 参数数组
     */
    public void setArguments(Object[] arguments);

    /**
     * 获取调用参数
     *
     * @return 调用参数数组
     */
    public Object[] getArguments();

    /**
     * 设置调用的EJB对象的容器上下文环境信息
     *
     * @param context 上下文环境
     */
    public void setEnvConext(ServiceContext context);

    /**
     * 增加容器上下文
     *
     * @param id   容器环境ID
     * @param data 容器上下文内容
     */
    public void addEnvContext(int id, Object data);

    /**
     * 获取客户端和服务器端之间传递的容器上下文
     *
     * @param id 容器环境ID
     * @return 返回context制定的上下文对象
     */
    public Object getEnvContext(int id);


    /**
     * 返回客户端和服务器端之间传递的容器上下文
     *
     * @return ServiceContext
     */
    public ServiceContext getServiceContexts();

    /**
     * 设置命名服务器端和客户端之间的上下文的方法
     *
     * @param context 命令
     */
    public void setServiceContext(ServiceContext context);

    /**
     * 设置命名服务器端和客户端之间的上下文的ID、内容集合
     *
     * @param id
     * @param data 地址
     */
    public void addServiceContext(int id, Object data);

    /**
     * 获取服务器端和客户端之间的上下文
     *
     * @param id
     */
    public Object getServiceContext(int id);


    /**
     * 获取客户端调用的方法
     *
     * @return 请求内容
     */
    public Method getMethod();

    /**
     * 设置客户端调用的方法
     *
     * @param method 请求方法
     */
    public void setMethod(Method method);

    /**
     * 获取Home接口方法转换为对象接口方法之后的方法
     */
    public void flushMethod();

    /**
     * 获取发出调用请求的客户端身份
     *
     * @return 客户端身份
     */
    public String getServantName();

    /**
     * 设置调用客户端的身份
     *
     * @param name
     */
    public void setServantName(String name);

    /**
     * 返回本次调用对应的invoker
     *
     * @return Invoker
     */
    public Invoker getInvoker();

    /**
     * 设置本次调用的invoker
     *
     * @param in Invoker
     */
    public void setInvoker(Invoker in);

    /**
     * 获取本次请求对应的EJB实例
     *
     * @return CommonEJBContext 返回本次调用的实例对象
     */
    public CommonEJBContext getInstance();

    /**
     * 设置本次请求的EJB对象
     *
     * @param instance CommonEJBContext 请求调用的实例对象
     */
    public void setInstance(CommonEJBContext instance);

    /**
     * 获取本次调用的类型
     *
     * @return byte BEAN_TYPE、HOME_TYPE或SERVICE_TYPE
     */
    public byte getType();

    /**
     * The argument is expected to be BEAN_TYPE, HOME_TYPE or SERVICE_TYPE. This interface declares
     * no check for other byte values.
     */
    public void setType(byte type);

    /**
     * 本次调用是否是一次Local调用
     *
     * @return boolean 调用方式
     */
    public boolean isLocal();

    /**
     * 本次调用是否是一次远程调用
     *
     * @return boolean 调用方式
     */
    public boolean isRemote();

    /**
     * 本地请求的对应CLIENT类型
     *
     * @return boolean 调用方式
     */
    public boolean isHome();

    /**
     * 本次调用的涉及对象实例
     *
     * @return boolean 调用方式
     */
    public boolean isBean();

    /**
     * 本次调用不经过代理
     *
     * @return boolean 调用方式
     */
    public boolean isIntraVM();

    /**
     * 设置用户是同VM还是远程调用
     *
     * @param isRemote 本次调用是否为远程调用
     */
    public void setIsRemote(boolean isRemote);

    /**
     * 设置用户是Home/Local调用还是对象接口调用
     *
     * @param isHome 本次调用是否使用了Home接口
     */
    public void setIsHome(boolean isHome);


    /**
     * 设置本次调用的客户端发起者
     *
     * @param upper Servant
     */
    public void setUpper(Servant upper);

    /**
     * 获取本次调用的客户端Servant
     *
     * @return Servant
     */
    public Servant getUpper();

    /**
     * 获取ice初始化环境的JNDI
     */
    public String getJNDI();

    /**
     * 设置ice初始化环境的JNDI.
     *
     * @param jndi jndi
     */
    public void setJNDI(String jndi);

    /**
     * 设置 initalcontext handle
     * @param handler InitialContextHandle
     */
    public void setICHandler(InitialContextHandle handler);

    /**
     * 获取 initalcontext handle
     * @return InitialContextHandle
     */
    public InitialContextHandle getICHandle();

}
