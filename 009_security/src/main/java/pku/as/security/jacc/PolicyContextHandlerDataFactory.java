package pku.as.security.jacc;

/**
 * Hands each thread its own PolicyContextHandlerData, which the authorization managers fill with
 * the request or bean being checked.
 */
public class PolicyContextHandlerDataFactory
{

    private static PolicyContextHandlerDataFactory current = new PolicyContextHandlerDataFactory();

    private ThreadLocal<PolicyContextHandlerData> data = new ThreadLocal<PolicyContextHandlerData>()
    {
	protected PolicyContextHandlerData initialValue()
	{
	    return new PolicyContextHandlerData();
	}
    };

    public static PolicyContextHandlerDataFactory getCurrent() {
	return current;
    }

    /**
     * Returns the data of the calling thread, the same object on every call from that thread.
     */
    public PolicyContextHandlerData getPolicyContextHandlerData() {
	return data.get();
    }

}
