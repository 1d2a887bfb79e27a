/*
 * Client-side handler that turns each method call into an InvocationRequest and sends it through
 * the interceptor chain that starts at interceptorEntry. Setters fill its routing state, such as
 * the remote and home flags, servant name, object id, JNDI name and invoker, and invoke copies all
 * of it into every request. That state is written and read by hand through Externalizable. The
 * upper servant is left out of the stream, and the initial-context handle is looked up again from
 * the service context when the object is read.
 */
package pku.as.remoting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pku.as.container.ejb.ClientContainer;
import pku.as.container.invocation.InitialContextHandle;
import pku.as.container.invocation.Interceptor;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.InvocationResponse;
import pku.as.container.invocation.ServiceContext;
import pku.as.container.remoting.Invoker;
import pku.as.container.remoting.Servant;
import pku.as.invocation.InvocationRequestImpl;

public class ClientContainerImpl
    implements Externalizable
    , ClientContainer
{

    private static final long serialVersionUID = -100001L;
    /**
     * Shared zero-length array that stands in when invoke receives null arguments.
     */
    protected static final Object EMPTY_ARGS[] = new Object[0];
    protected boolean isRemote;
    protected boolean isHome;
    protected String servantName;
    private Object currentId;
    private String jndiName;
    private ServiceContext envContext;
    private InitialContextHandle icHandle;
    protected Interceptor interceptorEntry;
    protected Invoker invokerProxy;
    /**
     * Not written by writeExternal, so a deserialized copy has upper set to null.
     */
    protected transient Servant upper;

    /**
     * Public no-arg constructor, which Externalizable needs to recreate the object; the defaults
     * are a remote home handler with nothing else set.
     */
    public ClientContainerImpl() {
        isRemote = true;
        isHome = true;
        servantName = null;
        currentId = null;
        jndiName = null;
        envContext = null;
        icHandle = null;
        interceptorEntry = null;
        invokerProxy = null;
        upper = null;
    }

    /**
     * envContext is first cleared and then set from the argument, so it ends up holding the
     * argument.
     */
    public ClientContainerImpl(ServiceContext envContext){
        isRemote = true;
        isHome = true;
        servantName = null;
        currentId = null;
        jndiName = null;
        this.envContext = null;
        icHandle = null;
        interceptorEntry = null;
        invokerProxy = null;
        upper = null;
        // Stored as given; a null argument leaves no service context, and readExternal then finds
        // no initial-context handle.
        this.envContext = envContext;
    }
    public ClientContainerImpl(RemoteInvoker remoteServer) throws ClassCastException {
        isRemote = true;
        isHome = true;
        servantName = null;
        currentId = null;
        jndiName = null;
        envContext = null;
        icHandle = null;
        interceptorEntry = null;
        invokerProxy = null;
        upper = null;
        // The remote invoker becomes the invoker that every request from this handler carries.
        invokerProxy = remoteServer;
    }

    public void setObjectId(Object id)
    {
        currentId = id;
    }

    public void setEntry(Interceptor entry)
    {
        interceptorEntry = entry;
    }

    public void setRemoteServer(Invoker invoker)
    {
        invokerProxy = invoker;
    }

    public void setServantName(String servantName){
        this.servantName = servantName;
    }

    public void setJNDI(String jndi){
        jndiName = jndi;
    }

    public void setUpper(Servant container){
        upper = container;
    }

    public void setIsRemote(boolean remote)
    {
        isRemote = remote;
    }

    public void setIsHome(boolean home)
    {
        isHome = home;
    }

    /**
     * The field order here must match readExternal exactly; icHandle and upper are not written.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        out.writeBoolean(isRemote);
        out.writeBoolean(isHome);
        out.writeObject(servantName);
        out.writeObject(jndiName);
        out.writeObject(currentId);
        out.writeObject(interceptorEntry);
        out.writeObject(envContext);
        out.writeObject(invokerProxy);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        isRemote = in.readBoolean();
        isHome = in.readBoolean();
        servantName = (String)in.readObject();
        jndiName = (String)in.readObject();
        currentId = in.readObject();
        interceptorEntry = (Interceptor)in.readObject();
        envContext = (ServiceContext)in.readObject();
        invokerProxy = (Invoker)in.readObject();
        // Because icHandle is not serialized, it is fetched from envContext under EJB_HANDLE_ID;
        // it stays null when no context was sent.
        if(icHandle == null && envContext != null)
            icHandle = (InitialContextHandle)envContext.getContext(ServiceContext.EJB_HANDLE_ID);
    }

    /**
     * Builds a request from the current state, runs it through the chain and unwraps the outcome.
     * An exception stored in the response is thrown to the caller; otherwise the result is
     * returned.
     */
    public Object invoke(Object proxy, Method m, Object args[])
        throws Throwable
    {
        if(args == null)
            args = EMPTY_ARGS;
        InvocationRequest invocation = new InvocationRequestImpl();
        invocation.setIsRemote(isRemote);
        invocation.setIsHome(isHome);
        invocation.setId(currentId);
        invocation.setServantName(servantName);
        invocation.setMethod(m);
        invocation.setArguments(args);
        invocation.setJNDI(jndiName);
        invocation.setEnvConext(envContext);
        invocation.setICHandler(icHandle);
        invocation.setInvoker(invokerProxy);
        invocation.setUpper(upper);
        try{
            // interceptorEntry must be set, either through setEntry or through deserialization,
            // before the first call.
            InvocationResponse response = (InvocationResponse)interceptorEntry.intercept(invocation);
            if(response.getException() != null)
                throw response.getException();
            else
                return response.getResult();
        }catch(InvocationTargetException ex)
        {
            // A reflection wrapper that reaches this point is unwrapped, so the caller sees the
            // exception the target method threw.
            throw ex.getTargetException();
        }
        catch(Exception ex)
        {
            throw ex;
        }

    }

    @Override
    public String toString()
    {
        // For example "Calc:null" for a handler with servant name "Calc" and no object id.
        return servantName + ":" + currentId;
    }

    public ServiceContext getServiceContext()
    {
        return envContext;
    }

    public Invoker getInvoker()
    {
        return invokerProxy;
    }
}
