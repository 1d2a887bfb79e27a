package pku.as.invocation;

import java.util.ArrayList;
import java.util.List;

import pku.as.invocation.client.InvokerInterceptor;
import pku.as.invocation.server.TypeCastInterceptor;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.SessionAware;

/**
 * Chains of an EJB container, by bean type and transaction demarcation. The interceptors that
 * pkuas-ejb.xml names for the bean go after the standard ones of each side, before the dispatch
 * (client) or the instance handling (server).
 */
public class StandardEJBConfig implements ConfigFactory {

	private static final String CLIENT_SECURITY = "pku.as.interceptor.security.ClientSecurityInterceptor";

	private static final String CLIENT_TX = "pku.as.interceptor.tx.ClientTxInterceptor";

	private static final String SECURITY = "pku.as.interceptor.security.ContainerSecurityInterceptor";

	private static final String CMT = "pku.as.interceptor.tx.ContainerCMTInterceptor";

	private static final String BMT = "pku.as.interceptor.tx.ContainerBMTInterceptor";

	private static final String TIMER = "pku.as.interceptor.timer.ContainerTimerInterceptor";

	/**
	 * Instance interceptors by bean type: 0 stateless, 1 stateful, 2 and 3 entity.
	 */
	private static final String[] INSTANCE = { "pku.as.ejb.im.StatelessInstanceInterceptor",
			"pku.as.ejb.im.StatefulInstanceInterceptor",
			"pku.as.ejb.im.EntityInstanceInterceptor",
			"pku.as.ejb.im.EntityInstanceInterceptor" };

	private BeanDeploymentInfo bdi;

	public StandardEJBConfig(BeanDeploymentInfo bdi) {
		this.bdi = bdi;
	}

	public List getClientInterceptorChain() {
		List<String> chain = new ArrayList<String>();
		chain.add(CLIENT_SECURITY);
		chain.add(CLIENT_TX);
		if (bdi.getClientInterceptor() != null)
			chain.addAll(bdi.getClientInterceptor());
		chain.add(InvokerInterceptor.class.getName());
		return chain;
	}

	/**
	 * TypeCast first; CMT before the instance interceptor (so a stateful or entity instance joins
	 * the transaction), security after it, then BMT and the timer interceptor.
	 */
	public List getServerInterceptorChain() {
		List<String> chain = new ArrayList<String>();
		chain.add(TypeCastInterceptor.class.getName());
		if (bdi.getServerInterceptor() != null)
			chain.addAll(bdi.getServerInterceptor());
		boolean bmt = bdi.isSession() && ((SessionAware) bdi).isBeanManagedTx();
		if (!bmt)
			chain.add(CMT);
		chain.add(INSTANCE[bdi.getEjbType()]);
		chain.add(SECURITY);
		if (bmt)
			chain.add(BMT);
		chain.add(TIMER);
		return chain;
	}
}
