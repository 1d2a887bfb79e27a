package pku.as.naming;

import java.util.Collection;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

import pku.as.common.ServiceBase;
import pku.as.naming.enc.ReadOnlyNamingContext;
import pku.as.services.naming.ENCManager;
import pku.as.services.naming.NamingServiceInterface;

/**
 * iPojo component that holds the root NamingServer and exports it on the configured ports.
 * Field accesses and method calls are routed through the iPojo instance manager
 * when the manager has registered them.
 */
public class NamingService extends ServiceBase implements NamingServiceMBean, NamingServiceInterface, Pojo {
	/**
	 * The iPojo instance manager of this component.
	 */
	private InstanceManager _cm;
	
	/**
	 * Logger for NamingService.
	 */
	private static final Log logger = LogFactory.getLog(NamingService.class);
	
	/**
	 * Default naming port number.
	 */
	public static final int DEFAULT_NAMING_PORT = 2001;
	
	/**
	 * Default data port number.
	 */
	public static final int DEFAULT_DATA_PORT = 0;
	
	/**
	 * Service name of NamingService.
	 */
	public static final String ServiceName="NamingService";
	
	// Flags telling which fields are managed by the instance manager.
	private boolean _FDEFAULT_NAMING_PORT;
	private boolean _Fnaming_port;
	private boolean _Flogger;
	private boolean _FServiceName;
	private boolean _FDEFAULT_DATA_PORT;
	private boolean _FnamingServer;
	private boolean _Fdata_port;
		
	/**
	 * The port on which to export NamingServer's naming service.
	 */
	private int naming_port;
	
	/**
	 * The port on which to export NamingServer's data.
	 */
	private int data_port;
	
	/**
	 * The root naming server.
	 */
	private static NamingServer namingServer;
	
	// Flags telling which methods are intercepted by the instance manager.
	private boolean _M$initorg_apache_felix_ipojo_InstanceManager;
	private boolean _MgetServiceName;
	private boolean _MsetNamingPortint;
	private boolean _MsetDataPortint;
	private boolean _MstartService;
	private boolean _MstopService;
	private boolean _MinitNamingCtx;
	private boolean _MgetDataPort;
	private boolean _MgetNamingPort;
	private boolean _MlistBindings;
	private boolean _McreateEnerpriseNamingContext;
	
	/**
	 * When the manager has registered the field, the value lives in the manager, and the plain
	 * field is bypassed for both reads and writes.
	 */
	private int _getnaming_port() {
		if (!_Fnaming_port) {
			return naming_port;
		}
		return (Integer) _cm.getterCallback("naming_port");
	}
	
	private void _setnaming_port(int naming_port) {
		if (!_Fnaming_port) {
			this.naming_port = naming_port;
			return;
		}
		_cm.setterCallback("naming_port", Integer.valueOf(naming_port));
	}
	
	private int _getdata_port() {
		if (!_Fdata_port) {
			return data_port;
		}
		return (Integer) _cm.getterCallback("data_port");
	}
	
	private void _setdata_port(int data_port) {
		if (!_Fdata_port) {
			this.data_port = data_port;
			return;
		}
		_cm.setterCallback("data_port", Integer.valueOf(data_port));
	}
	
	/**
	 * Constructor with a component instance.
	 * @param cm The InstanceManager for the NamingService 
	 *        iPojo component instance.
	 */
	public NamingService(InstanceManager cm) {
		// The instance manager must be stored and its flags read first. The port setters below
		// check _Fnaming_port and _Fdata_port to choose between the field and the manager's setter
		// callback.
		_setComponentManager(cm);
		// Entry and exit callbacks bracket the constructor body only when the manager intercepts
		// the constructor.
		if (_M$initorg_apache_felix_ipojo_InstanceManager) {
			_cm.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
		}
		
		// Set Naming Service Port to DEFAULT_PORT
		_setnaming_port(DEFAULT_NAMING_PORT);
		_setdata_port(DEFAULT_DATA_PORT);
		
		try {
			// namingServer is static, so each new instance replaces the root that getNamingServer
			// returns to every caller.
			namingServer = new NamingServer();
			
		} catch (NamingException e) {
			// The constructor declares no checked exceptions, so the NamingException is wrapped.
			throw new RuntimeException("Failed to create NamingServer!", e);
		}
		
		if (_M$initorg_apache_felix_ipojo_InstanceManager) {
			_cm.exitCallback("$initorg_apache_felix_ipojo_InstanceManager", null);
		}
	}
	
	/**
	 * @see ServiceBase#getServiceName()
	 */
	public String getServiceName() {
		if (_MgetServiceName) {
			_cm.entryCallback("getServiceName");
		}
		String name = ServiceName;
		if (_MgetServiceName) {
			_cm.exitCallback("getServiceName", name);
		}
		return name;
	}
	
	public void setNamingPort(int naming_port) {
		if (_MsetNamingPortint) {
			_cm.entryCallback("setNamingPortint");
		}
		// Only zero and negative ports are rejected. The previous value stays in place, which is
		// 2001 if nothing else was set.
		if (naming_port <= 0) {
			logger.warn("ExportPort number specified in services.conf is invalid, should be greater than 1023.");
			if (_MsetNamingPortint) {
				_cm.exitCallback("setNamingPortint", null);
			}
			return;
		}
		_setnaming_port(naming_port);
		if (_MsetNamingPortint) {
			_cm.exitCallback("setNamingPortint", null);
		}
	}
	
	public void setDataPort(int data_port) {
		if (_MsetDataPortint) {
			_cm.entryCallback("setDataPortint");
		}
		// Because of the same check, the data port, whose default is 0, can never be set back to 0
		// here.
		if (data_port <= 0) {
			logger.warn("ExportPort number specified in services.conf is invalid, should be greater than 1023.");
			if (_MsetDataPortint) {
				_cm.exitCallback("setDataPortint", null);
			}
			return;
		}
		_setdata_port(data_port);
		if (_MsetDataPortint) {
			_cm.exitCallback("setDataPortint", null);
		}
	}
	
	/**
	 * Initializes the ENC, exports the naming server on the naming and data ports
	 * and binds the component naming context.
	 * 
	 * @throws Exception
	 */
	protected void startService() throws Exception {
		if (_MstartService) {
			_cm.entryCallback("startService");
		}
		// Startup runs in this order: ENC, then export on the current ports, then the "comp"
		// binding. Ports changed after export are not applied by this method.
		ENCManager.init(this, NameParserImpl.getInstance());
		
		NamingServerExporter.exportNamingService(namingServer, _getnaming_port(), _getdata_port());

		// init the naming Context available for the components
        initNamingCtx();
		if (_MstartService) {
			_cm.exitCallback("startService", null);
		}
	}
	
	/**
	 * StopNamingService
	 */
	protected void stopService() throws Exception {
		if (_MstopService) {
			_cm.entryCallback("stopService");
		}
		// Shutdown reverses startup: the ENC is popped, the server unexported, then the root's
		// top-level bindings cleared, so a restart begins with no top-level names.
		ENCManager.pop();
		
		NamingServerExporter.unexportNamingService();
		
		namingServer.stop();
		if (_MstopService) {
			_cm.exitCallback("stopService", null);
		}
	}
	
	/**
	 * Return the default NamingServer.
	 * @return The root NamingServer.
	 */
	public static Naming getNamingServer() {
		return namingServer;
	}
	
	private void initNamingCtx() throws NamingException {
		if (_MinitNamingCtx) {
			_cm.entryCallback("initNamingCtx");
		}
		InitialContext initCtx = new InitialContext();
		
		initCtx.bind("comp", ReadOnlyNamingContext.getInstance());
		if (_MinitNamingCtx) {
			_cm.exitCallback("initNamingCtx", null);
		}
	}

	@Override
	public int getDataPort() {
		if (_MgetDataPort) {
			_cm.entryCallback("getDataPort");
		}
		// The value is boxed so the same object can be handed to the exit callback.
		Integer port = Integer.valueOf(_getdata_port());
		if (_MgetDataPort) {
			_cm.exitCallback("getDataPort", port);
		}
		return port.intValue();
	}

	@Override
	public int getNamingPort() {
		if (_MgetNamingPort) {
			_cm.entryCallback("getNamingPort");
		}
		Integer port = Integer.valueOf(_getnaming_port());
		if (_MgetNamingPort) {
			_cm.exitCallback("getNamingPort", port);
		}
		return port.intValue();
	}

	/**
	 * Each row holds the name in namespace, the class name and the toString of an object
	 * bound to the NamingServer.
	 */
	@Override
	public String[][] listBindings() {
		if (_MlistBindings) {
			_cm.entryCallback("listBindings");
		}
		Collection<Binding> bindings = namingServer.listBindedObjects();
		// The array is sized from the flattened leaf list. Rows are filled in iteration order with
		// name, class name and toString.
		String[][] namingInfos = new String[bindings.size()][3];
	
		int i = 0;
		
        for (Binding binding : bindings) {
            namingInfos[i][0] = binding.getNameInNamespace();
            namingInfos[i][1] = binding.getClassName();
            namingInfos[i][2] = binding.getObject().toString();

        	i++;
        }

		if (_MlistBindings) {
			_cm.exitCallback("listBindings", namingInfos);
		}
        return namingInfos;
	}

	@Override
	public Context createEnerpriseNamingContext() throws NamingException {
		if (_McreateEnerpriseNamingContext) {
			_cm.entryCallback("createEnerpriseNamingContext");
		}
		// This is a separate tree with its own root, not attached to the static root server. Names
		// bound through it never appear in listBindings.
		NamingServer naming = new NamingServer(null, null);
		SmartCtx ctx = new SmartCtx(null, naming, null);
		if (_McreateEnerpriseNamingContext) {
			_cm.exitCallback("createEnerpriseNamingContext", ctx);
		}
		return ctx;
	}
	
	/**
	 * Stores the instance manager and records which fields and methods it manages.
	 */
	private void _setComponentManager(InstanceManager manager) {
		_cm = manager;
		// Flags stay false when the manager reports no fields or methods. Every access then goes
		// straight to the fields and no callbacks fire.
		Set registredFields = _cm.getRegistredFields();
		if (registredFields != null) {
			if (registredFields.contains("DEFAULT_NAMING_PORT")) {
				_FDEFAULT_NAMING_PORT = true;
			}
			if (registredFields.contains("naming_port")) {
				_Fnaming_port = true;
			}
			if (registredFields.contains("logger")) {
				_Flogger = true;
			}
			if (registredFields.contains("ServiceName")) {
				_FServiceName = true;
			}
			if (registredFields.contains("DEFAULT_DATA_PORT")) {
				_FDEFAULT_DATA_PORT = true;
			}
			if (registredFields.contains("namingServer")) {
				_FnamingServer = true;
			}
			if (registredFields.contains("data_port")) {
				_Fdata_port = true;
			}
		}
		Set registredMethods = _cm.getRegistredMethods();
		if (registredMethods != null) {
			if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
				_M$initorg_apache_felix_ipojo_InstanceManager = true;
			}
			if (registredMethods.contains("getServiceName")) {
				_MgetServiceName = true;
			}
			if (registredMethods.contains("setNamingPortint")) {
				_MsetNamingPortint = true;
			}
			if (registredMethods.contains("setDataPortint")) {
				_MsetDataPortint = true;
			}
			if (registredMethods.contains("startService")) {
				_MstartService = true;
			}
			if (registredMethods.contains("stopService")) {
				_MstopService = true;
			}
			if (registredMethods.contains("initNamingCtx")) {
				_MinitNamingCtx = true;
			}
			if (registredMethods.contains("getDataPort")) {
				_MgetDataPort = true;
			}
			if (registredMethods.contains("getNamingPort")) {
				_MgetNamingPort = true;
			}
			if (registredMethods.contains("listBindings")) {
				_MlistBindings = true;
			}
			if (registredMethods.contains("createEnerpriseNamingContext")) {
				_McreateEnerpriseNamingContext = true;
			}
		}
	}
	
	public ComponentInstance getComponentInstance() {
		return _cm;
	}
}
