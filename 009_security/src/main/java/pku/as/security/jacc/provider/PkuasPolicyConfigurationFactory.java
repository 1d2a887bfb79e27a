package pku.as.security.jacc.provider;

import java.util.Hashtable;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContextException;

/**
 * Keeps one PkuasPolicyConfiguration per policy context ID. JACC creates this factory once per JVM
 * from the system property javax.security.jacc.PolicyConfigurationFactory.provider, and
 * PkuasPolicy reads the configurations it holds.
 */
public class PkuasPolicyConfigurationFactory extends PolicyConfigurationFactory {

	private Hashtable<String, PkuasPolicyConfiguration> configurations = new Hashtable<String, PkuasPolicyConfiguration>();

	/**
	 * Creates the configuration when there is none. remove=true empties and opens an existing one;
	 * remove=false opens a deleted one and leaves an open or in-service one as it is, since
	 * PkuasPolicy looks its configurations up this way at every check.
	 */
	@Override
	public synchronized PolicyConfiguration getPolicyConfiguration(String contextID, boolean remove)
			throws PolicyContextException {
		PkuasPolicyConfiguration configuration = configurations.get(contextID);
		if (configuration == null) {
			configuration = new PkuasPolicyConfiguration(contextID);
			configurations.put(contextID, configuration);
		} else if (remove) {
			configuration.reopen(true);
		} else if (configuration.isDeleted()) {
			configuration.reopen(false);
		}
		return configuration;
	}

	/**
	 * False for a context ID that has no configuration.
	 */
	@Override
	public boolean inService(String contextID) throws PolicyContextException {
		PkuasPolicyConfiguration configuration = configurations.get(contextID);
		return configuration != null && configuration.inService();
	}
}
