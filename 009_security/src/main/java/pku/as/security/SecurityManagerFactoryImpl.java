/*
 * Hands out one security manager per domain from a static pool: createSecurityManager builds and
 * stores a PkuasSecurityManager the first time a domain is asked for, and returns the stored one
 * after that.
 */
package pku.as.security;

import java.util.Hashtable;

import pku.as.services.security.SecurityManager;
import pku.as.services.security.SecurityManagerFactory;

public class SecurityManagerFactoryImpl implements SecurityManagerFactory{
	
	private static Hashtable<String,SecurityManager> m_instancePool=new Hashtable<String,SecurityManager>();
	
	private static SecurityManagerFactoryImpl instance=null;
	
	public synchronized static SecurityManagerFactory getInstance(){
		if(instance==null){
			instance=new SecurityManagerFactoryImpl();
		}
		return instance;
	}

	public SecurityManager createSecurityManager(String domain){
		if(m_instancePool.containsKey(domain)){
			return m_instancePool.get(domain);
		}
		else{
			SecurityManager ssm=new PkuasSecurityManager(domain);
			m_instancePool.put(domain, ssm);
			return ssm;
		}
	}
	
	/**
	 * Only looks up and never creates, so a domain never passed to createSecurityManager yields
	 * null; a null domain is answered before the Hashtable is touched, because Hashtable throws on
	 * null keys.
	 */
	public SecurityManager getSecurityManager(String domain){
		if(domain==null)
			return null;
		return m_instancePool.get(domain);
	}
}
