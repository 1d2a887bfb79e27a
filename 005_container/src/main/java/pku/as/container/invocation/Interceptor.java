package pku.as.container.invocation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 容器拦截器接口
 * <p>
 * 基本的拦截器的接口，客户端和服务器端的拦截器均需要实现该接口，以提供客户端和服务器端的拦截器能够拦截客户端服务请求的功能。
 */

public abstract class Interceptor implements Externalizable {

    /**
     * Null marks the end of the chain, so the last interceptor must not call next.
     */
    protected Interceptor next = null;

    /**
     * 取得下一个拦截器对象
     *
     * @return Interceptor
     */
    public Interceptor getNext() {
        return next;
    }

    /**
     * 设置下一个拦截器对象
     *
     * @param val Interceptor
     */
    public void setNext(Interceptor val) {
        next = val;
    }

    /**
     * Reads next back exactly as writeExternal wrote it. Deserializing one interceptor therefore
     * restores every interceptor after it, and subclasses need a public no-argument constructor.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        next = (Interceptor)in.readObject();
    }
    /**
     * Writing next as an object serializes the whole rest of the chain along with this
     * interceptor.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(next);
    }

    /**
     * 返回拦截器名
     *
     * @return String 拦截器名
     */
    public abstract String getName();

    /**
     * 虚方法，由子类实现。
     * <p>拦截器功能，调用下一个拦截器对象，完成拦截器链调用
     *
     * @param req InvocationRequest
     * @return Object
     * @throws Exception
     */
    public abstract Object intercept(InvocationRequest req) throws Exception;
}
