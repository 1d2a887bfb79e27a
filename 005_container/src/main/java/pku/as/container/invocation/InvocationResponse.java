package pku.as.container.invocation;

/**
 * Holds the outcome of one call: a result or an exception, plus the reply contexts. Both setters
 * return an InvocationResponse, which lets calls be chained.
 */
public interface InvocationResponse {

    /**
     * 获取对对应的请求在服务器端处理后的容器上下文信息
     *
     * @return 客户端和服务器端交互的容器上下文
     */
    public ServiceContext getReplyContexts();

    /**
     * 设置对对应的请求在服务器端处理后的容器上下文信息
     *
     * @param context 客户端和服务器端交互的容器上下文
     */
    public void setReplyContexts(ServiceContext context);

    /**
     * 获取异常情况
     *
     * @return 异常
     */
    public Throwable getException();

    /**
     * 设置调用的异常情况
     *
     * @param e 异常
     * @return 生成的Response对象
     */
    public InvocationResponse setException(Throwable e);

    /**
     * 获取请求的返回结果
     *
     * @return 请求的返回结果
     */
    public Object getResult();

    /**
     * 设置对应的请求的调用结果
     *
     * @param result 请求调用结果
     * @return 生成的Response对象
     */
    public InvocationResponse setResult(Object result);

}
