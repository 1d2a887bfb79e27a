/*
 * Turns the EJB 3.0 BeanMetaInfo that the application holds for one module and bean name into the
 * container's deployment metadata. init loads the bean and interface classes through the module's
 * class loader, maps each home, local-home, remote and local interface method onto a public bean
 * method, and records per-method transaction attributes, role permissions and deny-all exclusions.
 * It also builds the dependency-injection and interceptor helpers. bind, which needs the btdi that
 * init creates, then resolves @EJB, @Resource, @PersistenceUnit and @PersistenceContext
 * declarations at class, method and field level into name-keyed JNDI strings, LinkRefs and
 * EntityManagers.
 */
package pku.as.metadata.ejb3.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.Handle;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttributeType;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.mail.Session;
import javax.naming.LinkRef;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import pku.as.aop.DependencyInjectionPOJO;
import pku.as.aop.InterceptorMetaImpl;
import pku.as.aop.api.InterceptorMeta;
import pku.as.common.EJBVersion;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.DeploymentException;
import pku.as.metadata.EjbTypes;
import pku.as.metadata.InitMethod;
import pku.as.metadata.InterceptorMetaData;
import pku.as.metadata.InterceptorType;
import pku.as.metadata.RemoveMethod;
import pku.as.metadata.TransactionType;
import pku.as.metadata.ejb3.BeanMetaInfo;
import pku.as.metadata.ejb3.EJBReference;
import pku.as.metadata.ejb3.EnvEntryMetaInfo;
import pku.as.metadata.ejb3.PersistenceContextReference;
import pku.as.metadata.ejb3.PersistenceUnitReference;
import pku.as.metadata.ejb3.ResourceReference;
import pku.as.metadata.ejb3.SFBMetaInfo;
import pku.as.metadata.impl.ApplicationInfoImpl;
import pku.as.metadata.marshal.pkuas.Ejb;

public abstract class BaseBeanMetaData extends BeanDeploymentInfo implements EjbTypes, TransactionType, InterceptorType {

    /**
     * Suffixes added to a shared base JNDI name when the bean exposes both views, so the remote
     * and local bindings cannot collide; see getJndiName and getLocalJndiName.
     */
    public static String LOCAL_SUFFIX = "@Local";
    public static String REMOTE_SUFFIX = "@Remote";
    /**
     * Link target used for a DataSource reference that has no mappedName; the JMS and mail
     * defaults below play the same role in dealWithResources.
     */
    public static String DEFAULT_DATASOURCE_NAME = "jdbc_1";
    private static String DEFAULT_CONNECTION_NAME = "jms/ConnectionFactory";
    private static String DEFAULT_QUEUECONNECTION_NAME = "jms/QueueConnectionFactory";
    private static String DEFAULT_TOPICCONNECTION_NAME = "jms/TopicConnectionFactory";
    private static String DEFAULT_SESSION_NAME = "java:Mail";
    
    /**
     * Class loader of the bean's module; loadClasses loads the bean class and all its interfaces
     * through it, so the Class objects used as map keys come from this loader.
     */
    protected ClassLoader ecl = null;
    /**
     * Annotation-derived metadata for this bean; nearly every lookup here reads it, so the
     * constructor must be able to fetch it from appInfo.
     */
    protected BeanMetaInfo bmi = null;

    /**
     * Unit name to factory map taken from bmi once at construction; the persistence binders below
     * read bmi.getPersistenceUnitMap() directly instead.
     */
    private Map<String, EntityManagerFactory> persistenceUnitMap;
    
    /**
     * appInfo must be set before ecl and bmi are read from it, and setBmi must run before
     * persistenceUnitMap is taken from bmi, otherwise these reads dereference null.
     */
    public BaseBeanMetaData(ApplicationInfoImpl info, String moduleName, String ejbName) {
        appInfo = info;
        ecl = appInfo.getEjbCL(moduleName);

        //set session moduleName
        setModuleName(moduleName);
        
        //set session ejbName
        setEjbName(ejbName);

        setBmi(appInfo.getBmi(moduleName, ejbName));

        persistenceUnitMap = bmi.getPersistenceUnitMap();
        
        // The interface lists are only created here, so loadClasses appends to them; calling init
        // again on the same object would add every interface a second time.
        localInterfaces = new LinkedList<Class>();
        remoteInterfaces = new LinkedList<Class>();
        
    }

    public void setPkuasEjb(Ejb pkuasEjb) {
    }
    
    public void setBmi(BeanMetaInfo bmi) {
        this.bmi = bmi;        
    }
        
    @Override
    public Map<String, EntityManagerFactory> getPersistenceUnitMap() {
        return persistenceUnitMap;
    }

    /**
     * Every bean described by a BeanMetaInfo is an EJB 3.0 one.
     */
    @Override
    public EJBVersion getVersion() {
        return EJBVersion.V3_0;
    }

    @Override
    public String getEjbClassName() {
        // Reads the name from the Class already held in bmi; loadClasses loads that name again
        // through ecl so beanClass is the module loader's view of the class.
        return bmi.getBeanClass().getName();
    }

    /**
     * Of session and message-driven beans (SessionAware, MessageDrivenAware).
     */
    public boolean isBeanManagedTx() {
        return bmi.isBeanManagedTx();
    }

    @Override
    public String getJndiName() {
        // Get the Jndi name for the Home interface
        String jndiName = ejbName;
    	
        // A non-empty mappedName replaces ejbName as the base. Example: mappedName "Cart" with
        // both views gives "Cart@Remote" here and "Cart@Local" from getLocalJndiName; with only a
        // remote view the bare "Cart" is returned.
        if(bmi != null && bmi.getMappedName() != null && bmi.getMappedName().length() != 0)
            jndiName = bmi.getMappedName();
        // A bean with only a local view has no remote binding, so null is returned rather than a
        // name.
        if (isRemote() && isLocal())
            return jndiName + REMOTE_SUFFIX;
        else if (isRemote())
            return jndiName;
        else 
            return null;
    }
 
    @Override
    public ClassLoader getEJBClassLoader() {
        return ecl;
    }

    @Override
    public String getLocalJndiName() {
        // Get the Jndi name for the local Home interface
        String localJndiName = ejbName;
        
        // Mirrors getJndiName: a local-only bean gets the bare base name, a bean with both views
        // gets the @Local suffix, a remote-only bean gets null.
        if(bmi != null && bmi.getMappedName() != null && bmi.getMappedName().length() != 0)
            localJndiName = bmi.getMappedName();
        if (isRemote() && isLocal())
            return localJndiName + LOCAL_SUFFIX;
        else if (isLocal())
            return localJndiName;
        else 
            return null;
    }

    @Override
    public boolean isEntity() {
        // The three predicates compare getEjbType() against the EjbTypes constants, so exactly one
        // of them holds for each of the five kinds tested.
        return (getEjbType() == CMP_ENTITY || getEjbType() == BMP_ENTITY);
    }

    @Override
    public boolean isMessageDriven() {
        return (getEjbType() == MESSAGE_DRIVEN);
    }

    @Override
    public boolean isSession() {
        return (getEjbType() == STATEFUL || getEjbType() == STATELESS);
    }

    @Override
    public boolean isRemote() {
        // Remote exposure depends only on whether a remote name is set, not on whether any remote
        // interface class was loaded.
        if (getRemoteName() != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean isLocal() {
        if (getLocalName() != null)
            return true;
        else
            return false;
    }
    
    @Override
    public Object getEjbRef(String name) {

        // Remote references are tried first, so a name present in both maps resolves to the remote
        // entry. After bind, ejbLocalRefMapping has been cleared and never refilled, so in
        // practice only ejbRefMapping answers.
        Object result = ejbRefMapping.get(name);
        if (result != null)
            return result;

        result = ejbLocalRefMapping.get(name);
        if (result != null)
            return result;

        return null;
    }

    @Override
    public byte getMethodTransactionType(String methodName, Class[] params, String methodIntf) {
        // NONE is returned when the bean method can't be found by this name and parameter types, or
        // when its attribute is none of the six checked below. Home methods without a
        // same-signature public bean method therefore always get NONE.
        byte result = NONE;
    	try {
        	// getMethod only finds public methods, including inherited ones, and throws when none
        	// matches; methodIntf plays no part, so the same bean method gets the same attribute
        	// from every interface.
        	Method method = bmi.getBeanClass().getMethod(methodName, params);
            // The attribute from the bean method's metadata is translated from the javax.ejb enum
            // to the byte constants of TransactionType, one branch per enum value.
            if (bmi.getMethodMetaInfo(method).getAttributeType() == TransactionAttributeType.MANDATORY)
                result = MANDATORY;
            else if (bmi.getMethodMetaInfo(method).getAttributeType() == TransactionAttributeType.NEVER)
               result = NEVER;
            else if (bmi.getMethodMetaInfo(method).getAttributeType() == TransactionAttributeType.NOT_SUPPORTED)
               result = NOT_SUPPORTED;
            else if (bmi.getMethodMetaInfo(method).getAttributeType() == TransactionAttributeType.REQUIRED)
               result = REQUIRED;
            else if (bmi.getMethodMetaInfo(method).getAttributeType() == TransactionAttributeType.REQUIRES_NEW)
               result = REQUIRES_NEW;
            else if (bmi.getMethodMetaInfo(method).getAttributeType() == TransactionAttributeType.SUPPORTS)
               result = SUPPORTS;
               
            return result;
    	} catch (Exception ex) {
    		//ignore
    	}
    	return result;
    }

    @Override
    public Set getMethodPermissions(String methodName, Class[] params, String methodIntf) {
        // Roles come from the matching public bean method's metadata and are copied into a fresh
        // set, so later changes to the set do not touch bmi.
        Set result = new HashSet();
        try {
        	Method method = bmi.getBeanClass().getMethod(methodName, params);
            
            for (String role: bmi.getMethodMetaInfo(method).getRoleAllowed()) {
                result.add(role);
            }
        } catch (Exception ex) {
        	// When the bean method cannot be found the empty set is returned, which callers store
        	// as a permission entry; a found method with no roles instead yields null and nothing
        	// is stored.
        	return result;
        }
        if (result.isEmpty())
            return null;
        return result;
    }

    @Override
    public List getClientInterceptor() {
        // Both interceptor getters return null, so no client-side or server-side interceptor list
        // comes from this class.
        return null;
    }

    @Override
    public List getServerInterceptor() {
        return null;
    }

    @Override
    public void init() throws DeploymentException {
        // Class loading must come first: every build step below reads beanClass and the loaded
        // interface classes.
        loadClasses();
        
        // Mappings are built home, local home, remote, local; all write into the same
        // methodMapping, so a Method shared by two interfaces keeps the entry written last.
        buildHomeMapping();
        buildLocalHomeMapping();
        buildRemoteMapping();
        buildLocalMapping();
        
        // btdi is created here but read only by the binders that bind runs, which is why init must
        // precede bind.
        buildBeanTypeDI();
              
        buildTransactionAttributes();
        buildMethodPermissionMapping();
        buildInterceptorList();
        buildSecurityRoleMapping();
        
        // Built last; it needs only bmi, so its position does not depend on the earlier steps.
        buildBeanTypeInterceptor();
    }
       
    @Override
    public void bind() throws DeploymentException {
        // All reference resolution is deferred to bind because getEJBJndiName consults other
        // components of the application, which must be registered by then.
        buildReferenceMapping();
    }
    
    private void buildBeanTypeInterceptor() {
    	// A new BeanTypeInterceptorImpl replaces any earlier one each time init runs, and the
    	// dependency-injection interceptor is then added through addSystemInterceptor2Front.
    	bti = new BeanTypeInterceptorImpl(bmi);
    	//添加系统拦截器
    	InterceptorMeta im = new InterceptorMetaImpl(DependencyInjectionPOJO.class);
    	bti.addSystemInterceptor2Front(im);
    }
    
    private void buildBeanTypeDI() {
    	btdi = new BeanTypeDIImpl(bmi);
    }
    
    /**
     * Returns true only when a public bean method with this name and parameter types exists and
     * its metadata marks it deny-all; any lookup failure counts as not excluded. The remote flag
     * does not affect the result.
     */
    private boolean isExcluded(String methodName, Class[] params, boolean remote) {
    	try {
            Method m = beanClass.getMethod(methodName, params);
            if (m == null)
                return false;
            if (!bmi.getMethodMetaInfo(m).isDenyAll())
                return false;
            return true;
    	} catch (Exception ex) {
    		//ignore
    	}
    	return false;
    }
        
    protected void loadClasses() throws DeploymentException {
		// Dynamically load all classes contained the deployed ejb jar
		try {
			// The class is loaded by name through ecl, and a missing class ends deployment as a
			// DeploymentException wrapping the ClassNotFoundException.
			beanClass = ecl.loadClass(getEjbClassName());
			// Message-driven beans have no home or business interfaces, so only the bean class is
			// loaded for them.
			if (isMessageDriven())
				return;

			if (getHomeName() != null)
				homeInterface = ecl.loadClass(getHomeName());
			if (getLocalHomeName() != null)
				localHomeInterface = ecl.loadClass(getLocalHomeName());
			
			// Every listed local interface is loaded, and the first one loaded also becomes the
			// single localInterface; remote interfaces below follow the same rule.
			if (getLocalInterfaces() != null) {
				String[] interfaces = getLocalInterfaceNames();
				for (int i = 0; i < interfaces.length; i++) {
                    localInterfaces.add(ecl.loadClass(interfaces[i]));
				}
                if (localInterfaces.size() > 0)
                    localInterface = localInterfaces.get(0);
			}

			if (getRemoteInterfaces() != null) {
				String[] interfaces = getRemoteInterfaceNames();
				for (int i = 0; i < interfaces.length; i++) {
                    remoteInterfaces.add(ecl.loadClass(interfaces[i]));
                }
                if (remoteInterfaces.size() > 0)
                    remoteInterface = remoteInterfaces.get(0);
			}
		} catch (ClassNotFoundException e) {
			throw new DeploymentException(e);
		}
	}

	protected void buildHomeMapping() throws DeploymentException {
            // Beans without a remote home interface get no home mapping and no EJBHome/EJBObject
            // remove mapping.
            if(homeInterface == null)
                return;

            // Analyse the remote home interface methods
            try{
                homeMethods = homeInterface.getMethods();
            }catch(Exception e){
                e.printStackTrace();
            }

            // Each home method becomes a key of methodMapping pointing at the bean method that
            // serves it; methods declared by EJBHome itself map to themselves.
            for (int i = 0; i < homeMethods.length; i++) {
                Method method = homeMethods[i];
                if (method.getDeclaringClass() != javax.ejb.EJBHome.class) {
                    try {
                        Method beanMethod = null;
                        // create methods are matched by name against the session bean's init
                        // methods; this branch requires bmi to be an SFBMetaInfo, and when no init
                        // method has the same name the key maps to null.
                        if(method.getName().startsWith("create")) {
                            SFBMetaInfo session = (SFBMetaInfo)bmi;
                            for(InitMethod init : session.getInitMethodList()) {
                                if(method.getName().equals(init.getValue()))
                                    beanMethod = init.getInitMehtod();
                            }
                        }
                        else if(method.getName().startsWith("find"))
                        {
                            // The finder name is rebuilt by replacing the leading "f":
                            // "findByPrimaryKey" becomes "ejbFindByPrimaryKey", looked up with the
                            // same parameter types.
                            String beanMethodName = "ejbF" + method.getName().substring(1);
                                beanMethod = beanClass.getMethod(beanMethodName, method.getParameterTypes());
                        }
                        else{
                            // Any other home method is a home business method: "countAll" is
                            // looked up on the bean as "ejbHomeCountAll" with the same parameters.
                            String beanMethodName = "ejbHome" + method.getName().substring(0, 1).toUpperCase() + method.getName().substring(1);
                            beanMethod = beanClass.getMethod(beanMethodName,method.getParameterTypes());
                        }

                        methodMapping.put(homeMethods[i], beanMethod);
                    } catch (NoSuchMethodException e) {
                            // A missing bean method for a home method stops deployment with the
                            // method and bean class names.
                            throw new DeploymentException("Invalid method:"+method.getName()+" Not declared by "+beanClass.getName()+" class");
                    }
                } else {
                    methodMapping.put(homeMethods[i], homeMethods[i]);
                }
            }

            // inject remove method
            try
            {
                // A session bean without remove methods returns early and gets no remove mapping.
                if(getEjbType() == STATEFUL || getEjbType() == STATELESS) {
                    // Only the first remove method of the session bean is used, and it serves all
                    // three client remove calls.
                    SFBMetaInfo session = (SFBMetaInfo)bmi;
                    if(session.getRemoveMethod().size() == 0)
                        return;
                    
                    Method beanMethod = session.getRemoveMethod().get(0).getRemoveMethod();

                    // These keys equal the EJBHome Method objects that the loop above mapped to
                    // themselves, so the identity entries for remove(Handle) and remove(Object)
                    // are overwritten here.
                    Method clientMethod = EJBHome.class.getDeclaredMethod("remove", Handle.class);
                    methodMapping.put(clientMethod, beanMethod);

                    clientMethod = EJBHome.class.getDeclaredMethod("remove", Object.class);
                    methodMapping.put(clientMethod, beanMethod);

                    clientMethod = EJBObject.class.getDeclaredMethod("remove");    
                    methodMapping.put(clientMethod, beanMethod);
                }
                else if(getEjbType() == BMP_ENTITY || getEjbType() == CMP_ENTITY)
                {
                    // Entity beans always map the client remove calls to EntityBean.ejbRemove
                    // rather than to a bean-specific method.
                    Method beanMethod = EntityBean.class.getDeclaredMethod("ejbRemove");

                    Method clientMethod = EJBHome.class.getDeclaredMethod("remove", Handle.class);
                    methodMapping.put(clientMethod, beanMethod);

                    clientMethod = EJBHome.class.getDeclaredMethod("remove", Object.class);
                    methodMapping.put(clientMethod, beanMethod);

                    clientMethod = EJBObject.class.getDeclaredMethod("remove");    
                    methodMapping.put(clientMethod, beanMethod);
                }
            }
            catch(NoSuchMethodException e)
            {
                // getDeclaredMethod on the javax.ejb interfaces is expected to succeed; a failure
                // is reported as a deployment error.
                throw new DeploymentException(e);
            }
	}

        /**
         * Same rules as buildHomeMapping for the local home view, except that a missing bean
         * method ends in a RuntimeException rather than a DeploymentException.
         */
        protected void buildLocalHomeMapping() throws DeploymentException {
            if(localHomeInterface == null)
                return;

            // Analyse the local home interface methods
            localHomeMethods = localHomeInterface.getMethods();
            for (int i = 0; i < localHomeMethods.length; i++) {
                Method method = localHomeMethods[i];
                if (method.getDeclaringClass() != javax.ejb.EJBLocalHome.class) {
                    try {

                        Method beanMethod = null;
                        if(method.getName().startsWith("create"))
                        {
                            SFBMetaInfo session = (SFBMetaInfo)bmi;
                            for(InitMethod init : session.getInitMethodList()) {
                                if(method.getName().equals(init.getValue()))
                                    beanMethod = init.getInitMehtod();
                            }
                        }
                        else if(method.getName().startsWith("find"))
                        {
                            String beanMethodName = "ejbF" + method.getName().substring(1);
                                beanMethod = beanClass.getMethod(beanMethodName, method.getParameterTypes());
                        }
                        else{
                            String beanMethodName = "ejbHome" + method.getName().substring(0, 1).toUpperCase() + method.getName().substring(1);
                            beanMethod = beanClass.getMethod(beanMethodName,method.getParameterTypes());
                        }

                        methodMapping.put(localHomeMethods[i], beanMethod);
                    } catch (NoSuchMethodException e) {
                            throw new RuntimeException("Invalid method:"+method.getName()+" Not declared by "+beanClass.getName()+" class");
                    }
                } else {
                    methodMapping.put(localHomeMethods[i], localHomeMethods[i]);
                }
            }

            // inject remove method
            try
            {
                if(getEjbType() == STATEFUL || getEjbType() == STATELESS) {
                    SFBMetaInfo session = (SFBMetaInfo)bmi;
                    if(session.getRemoveMethod().size() == 0)
                        return;
                    
                    Method beanMethod = session.getRemoveMethod().get(0).getRemoveMethod();

                    // The local view has no Handle-based remove, so only
                    // EJBLocalHome.remove(Object) and EJBLocalObject.remove() are mapped.
                    Method clientMethod = EJBLocalHome.class.getDeclaredMethod("remove", Object.class);
                    methodMapping.put(clientMethod, beanMethod);

                    clientMethod = EJBLocalObject.class.getDeclaredMethod("remove");    
                    methodMapping.put(clientMethod, beanMethod);
                }
                else if(getEjbType() == BMP_ENTITY || getEjbType() == CMP_ENTITY)
                {
                    // Entity beans map both local remove calls to EntityBean.ejbRemove, as on the
                    // remote side.
                    Method beanMethod = EntityBean.class.getDeclaredMethod("ejbRemove");

                    Method clientMethod = EJBLocalHome.class.getDeclaredMethod("remove", Object.class);
                    methodMapping.put(clientMethod, beanMethod);

                    clientMethod = EJBLocalObject.class.getDeclaredMethod("remove");    
                    methodMapping.put(clientMethod, beanMethod);
                }
            }
            catch(NoSuchMethodException e)
            {
                throw new DeploymentException(e);
            }
	}

	/**
	 * Each method of each remote business interface maps to the public bean method with the same
	 * name and parameter types; the remoteMethods field ends up holding only the last interface's
	 * methods.
	 */
	protected void buildRemoteMapping() {
		if(remoteInterfaces.size() == 0) 
			return;
		for (Class inter : remoteInterfaces) {
            remoteMethods = inter.getMethods();
            for (int i = 0; i < remoteMethods.length; i++) {
                // Analyse the ri methods
                try {
                    Method beanMethod = beanClass.getMethod(remoteMethods[i].getName(), remoteMethods[i].getParameterTypes());
                    methodMapping.put(remoteMethods[i], beanMethod);
                } catch (NoSuchMethodException e) {
                    // A business method the bean class does not implement publicly stops
                    // deployment here.
                    throw new RuntimeException("Invalid method [" + remoteMethods[i] + "]. Not declared by " + beanClass.getName() + " class");
                }
            }
        }

	}

	/**
	 * Same rule as buildRemoteMapping for the local business interfaces, with localMethods left
	 * holding the last interface's methods.
	 */
	protected void buildLocalMapping() {
		if(localInterfaces.size() == 0) 
			return;
		
		for (Class inter : localInterfaces) {
		    localMethods = inter.getMethods();
	        for (int i = 0; i < localMethods.length; i++) {
	            // Analyse the local interface methods
	            try {
	                Method beanMethod = beanClass.getMethod(localMethods[i].getName(), localMethods[i].getParameterTypes());
	                methodMapping.put(localMethods[i], beanMethod);
	            } catch (NoSuchMethodException e) {
	                throw new RuntimeException("Invalid method [" + localMethods[i] + "]. Not declared by " + beanClass.getName() + " class");
	            }
	        }
		}		    
	}
        
        protected void buildReferenceMapping() {
        	// createEjbRefMapping also fills the resource, persistence unit and persistence
        	// context maps, so this one call drives all injection-target resolution.
        	createEjbRefMapping();
        	createEjbLocalRefMapping();
        	createEnvEntryMapping();  
                // resRefMapping and resEnvRefMapping are only emptied; resource references are
                // written to resourseMapping instead.
                resRefMapping.clear();
        	resEnvRefMapping.clear();
        }
        
        private void createEnvEntryMapping() {
        	// Cleared first so that repeated bind calls rebuild the environment map rather than
        	// add to it.
        	environmentMapping.clear();

            for (EnvEntryMetaInfo envMeta : this.bmi.getEnv()) {
            	// Entries without a value are skipped, so their names are absent from
            	// environmentMapping.
            	if(envMeta.getValue() != null)
            		environmentMapping.put(envMeta.getName(), envMeta.getValue());
            }
        }

        private void createEjbRefMapping() {
        	// Only ejbRefMapping is cleared here; the resource and persistence maps are filled by
        	// put alone, so a later entry with the same name replaces an earlier one.
        	ejbRefMapping.clear();
        	
        	// Order decides which entry survives a name clash: for EJB references class level wins
        	// over method and field, for resources, units and contexts field level wins.
        	bindFieldLevelEJBReference();
                bindMethodLevelEJBReference();
                bindClassLevelEJBReference();

                bindClassLevelResource();
                bindMethodLevelResource();
                bindFieldLevelResource();
                
                bindClassLevelPersistenceUnit();
                bindMethodLevelPersistenceUnit();
                bindFieldLevelPersistenceUnit();
                
                bindClassLevelPersistenceContext();
                bindMethodLevelPersistenceContext();
                bindFieldLevelPersistenceContext();
        }
        
        private void bindFieldLevelEJBReference() {
            Map<Field, EJBReference> ejbRefs = getBtdi().getField2EJBMap();
            // A null map means no field carries an @EJB reference; the resource and persistence
            // binders below iterate their maps without this check.
            if(ejbRefs == null) return;
            for(Field field : ejbRefs.keySet()) {
                EJBReference ejbRef = ejbRefs.get(field);
                String name = ejbRef.getName();
                // Without an explicit name the reference is keyed by declaring class and field,
                // e.g. "com.x.ShopBean/cart" for field cart of com.x.ShopBean.
                if(name == null || name.length() == 0)
                    name = field.getDeclaringClass().getName() + "/" + field.getName();
                ejbRefMapping.put(name, getEJBJndiName(ejbRef, field.getType()));
            }
        }
        
        private void bindMethodLevelEJBReference() {
            Map<Method, EJBReference> ejbRefs = getBtdi().getMethod2EJBMap();
            if(ejbRefs == null) return;
            for(Method method : ejbRefs.keySet()) {
                EJBReference ejbRef = ejbRefs.get(method);
                // Only methods whose name starts with "set" are accepted; the first parameter's
                // type then serves as the field type.
                if(!method.getName().startsWith("set"))
                    throw new RuntimeException("Invalid Method: @EJB annotation can only be used on setter method!");
                String name = ejbRef.getName();
                if(name == null || name.length() == 0) {
                    // The default name comes from the setter: "setCart" yields "Cart", lower-cased
                    // to "cart", giving "com.x.ShopBean/cart"; the same derivation is repeated by
                    // the other method-level binders.
                    String str = method.getName().substring(3);
                    String fieldName = str.substring(0,1).toLowerCase() + str.substring(1);
                    name = method.getDeclaringClass().getName() + "/" + fieldName;
                }
                ejbRefMapping.put(name, getEJBJndiName(ejbRef, method.getParameterTypes()[0]));
            }
        }
        
        private void bindClassLevelEJBReference() {
            List<EJBReference> ejbRefs = bmi.getEJBs();
            for(EJBReference ejbRef : ejbRefs) {
                // A class-level reference has no field or parameter to take a name or type from,
                // so both must be given explicitly, and a beanInterface of Object counts as
                // missing.
                if(ejbRef.getName() == null || ejbRef.getName().length() == 0 || 
                        (ejbRef.getBeanInterface() == null || ejbRef.getBeanInterface().getName().equals(Object.class.getName())))
                    throw new RuntimeException("@EJB annotation's name element and beanInterface element can not" +
                            " be null when it's used on Bean Class");
                ejbRefMapping.put(ejbRef.getName(), getEJBJndiName(ejbRef, ejbRef.getBeanInterface()));
            }
        }
        
        private String getEJBJndiName(EJBReference ejbRef, Class fieldType) {
            // A non-empty mappedName is returned unchanged and skips all lookup.
            String mappedName = ejbRef.getMappedName();
            if(mappedName != null && mappedName.length() != 0)
                return mappedName;
            Class businessInterface = fieldType;
            // An explicit beanInterface other than Object overrides the declared field or
            // parameter type as the interface to resolve.
            if(ejbRef.getBeanInterface() != null && 
                    !ejbRef.getBeanInterface().getName().equals(Object.class.getName())) 
                businessInterface = ejbRef.getBeanInterface();
            String beanName = ejbRef.getBeanName();
            if(beanName != null && beanName.length() != 0) {
                BeanDeploymentInfo bdi = null;
                // beanName is either "ejbName" or "module#ejbName"
                int pos = beanName.indexOf("#");
                if(pos == -1) 
                    bdi = appInfo.getComponent(moduleName, beanName);
                else 
                    bdi = appInfo.getComponent(beanName.substring(0, pos), beanName.substring(pos + 1));
                if(bdi != null) {
                    // The view is chosen by how the target bean treats the interface: local if it
                    // is one of its local business interfaces, otherwise remote.
                    String mode = bdi.isLocalBusinessInterface(businessInterface) ? 
                            "Local" : "Remote";    
                    return encodeJndiName(bdi.getEjbClassName(), businessInterface.getName(), mode);
                } else
                    throw new RuntimeException("Invalide Bean Name: " + ejbRef.getBeanName() );
            } else {
                // Without a beanName the components are scanned in list order and the first one
                // whose local, then remote, interface names contain the interface wins, with local
                // preferred within each component.
                List<BeanDeploymentInfo> bdiList = appInfo.getComponentList();
                String beanClassName = null;
                int count = 0;
                for(BeanDeploymentInfo bdi : bdiList) {
                    beanClassName = null;
                    // count is reset per component, so it only exceeds one when the same interface
                    // name appears twice in one component's local or remote list.
                    count = 0;
                    for(String name : bdi.getLocalInterfaceNames()) {
                        if(businessInterface.getName().equals(name)) {
                            count ++;
                            beanClassName = bdi.getEjbClassName();
                            if(count > 1) throw new RuntimeException("Mutilple Interfaces!");
                        }
                    }
                    if(beanClassName != null) {
                        return encodeJndiName(beanClassName, businessInterface.getName(), "Local");
                    } else {
                        for(String name : bdi.getRemoteInterfaceNames()) {
                            if(businessInterface.getName().equals(name)) {
                                count ++;
                                beanClassName = bdi.getEjbClassName();
                                if(count > 1) throw new RuntimeException("Mutilple Interfaces!");
                            }
                        }
                        if(beanClassName != null) {
                            return encodeJndiName(beanClassName, businessInterface.getName(), 
                                "Remote");
                        }
                    }
                }
            }
            // Reached when no component lists the interface; resolution fails rather than
            // returning null.
            throw new RuntimeException("No such EJB!");            
        }
        
        public static String encodeJndiName(String beanClassName, 
                String itfName, String mode) {
            // Example: ("com.x.CartBean", "com.x.Cart", "Local") gives
            // "com.x.CartBean_com.x.Cart@Local"; any "/" in the class names is turned into ".".
            return beanClassName.replace("/", ".") + "_" + 
                itfName.replace("/", ".") + "@" + mode;
        }
        
        private void bindFieldLevelResource() {
            Map<Field, ResourceReference> resRefs = getBtdi().getField2ResourceMap();
            for(Field field : resRefs.keySet()) {
                ResourceReference resRef = resRefs.get(field);
                Class resType = resRef.getType();
                String resName = resRef.getName();
                // A @Resource type of Object means the type was not given, so the field's declared
                // type is used.
                if(resType.getName().equals(Object.class.getName())) resType = field.getType();
                if(resName == null || resName.length() == 0)
                    resName = field.getDeclaringClass().getName() + "/" + field.getName();
                dealWithResources(resName, resType, resRef.getMappedName());
            }
        }
        
        private void bindClassLevelResource() {
            List<ResourceReference> resRefs = bmi.getResources();
            for(ResourceReference resRef : resRefs) {
                Class resType = resRef.getType();
                String resName = resRef.getName();
                // At class level there is nothing to derive a name or type from, so both must be
                // given.
                if(resName == null || resName.length() == 0)
                    throw new RuntimeException("Name can not be empty when @Resource is uesd on bean class!");
                if(resType.getName().equals(Object.class.getName()))
                    throw new RuntimeException("Type can not be empty when @Resource is uesd on bean class!"); 
                dealWithResources(resName, resType, resRef.getMappedName());
            }
        }
        
        private void bindMethodLevelResource() {
            Map<Method, ResourceReference> resRefs = getBtdi().getMethod2ResourceMap();
            for(Method method : resRefs.keySet()) {
                ResourceReference resRef = resRefs.get(method);
                Class resType = resRef.getType();
                String resName = resRef.getName();
                if(!method.getName().startsWith("set"))
                    throw new RuntimeException("Invalid Method: @EJB annotation can only be used on setter method!");                
                // With no explicit type the setter's first parameter type is used, and the name is
                // derived from the setter as for @EJB.
                if(resType.getName().equals(Object.class.getName())) resType = method.getParameterTypes()[0];
                if(resName == null || resName.length() == 0) {
                    String str = method.getName().substring(3);
                    String fieldName = str.substring(0,1).toLowerCase() + str.substring(1);
                    resName = method.getDeclaringClass().getName() + "/" + fieldName;
                }
                dealWithResources(resName, resType, resRef.getMappedName());
            }
        }
        
        private void dealWithResources(String resName, Class resType, String mappedName) {
            String jndiName = mappedName;
            // Exact types are compared by class name, so subtypes of DataSource or of the
            // connection factories do not match those branches; EJBContext and Destination use
            // isAssignableFrom, so SessionContext or a Queue do match.
            if(resType.getName().equals(DataSource.class.getName())) {                
                if(mappedName == null || mappedName.length() == 0) jndiName = BaseBeanMetaData.DEFAULT_DATASOURCE_NAME;
                resourseMapping.put(resName, new LinkRef(jndiName));
            } else if(resType.getName().equals(UserTransaction.class.getName())) {
                // UserTransaction, EJBContext and TimerService always link to fixed java:comp
                // names and ignore any mappedName.
                resourseMapping.put(resName, new LinkRef("java:comp/UserTransaction"));
            } else if(EJBContext.class.isAssignableFrom(resType)) {
                resourseMapping.put(resName, new LinkRef("java:comp/EJBContext"));
            } else if(resType.getName().equals(TimerService.class.getName())) {
                resourseMapping.put(resName, new LinkRef("java:comp/TimerService"));
            } else if(resType.getName().equals(ConnectionFactory.class.getName())) {
                // Each JMS factory type has its own default when mappedName is absent; a
                // QueueConnectionFactory reference never reaches the ConnectionFactory branch
                // because the names differ.
                if(mappedName == null || mappedName.length() == 0) jndiName = 
                    BaseBeanMetaData.DEFAULT_CONNECTION_NAME;
                resourseMapping.put(resName, new LinkRef(jndiName));
            } else if(resType.getName().equals(QueueConnectionFactory.class.getName())) {
                if(mappedName == null || mappedName.length() == 0) jndiName = 
                    BaseBeanMetaData.DEFAULT_QUEUECONNECTION_NAME;
                resourseMapping.put(resName, new LinkRef(jndiName));
            } else if(resType.getName().equals(TopicConnectionFactory.class.getName())) {
                if(mappedName == null || mappedName.length() == 0) jndiName = 
                    BaseBeanMetaData.DEFAULT_TOPICCONNECTION_NAME;
                resourseMapping.put(resName, new LinkRef(jndiName));
            } else if(Destination.class.isAssignableFrom(resType)) {
                if(mappedName != null && mappedName.length() == 0) {
                }
                // A Destination always links to the mappedName as given, which may be null or
                // empty.
                resourseMapping.put(resName, new LinkRef(jndiName));
            } else if(resType.getName().equals(Session.class.getName())) {
                // A mail Session defaults to "java:Mail" when mappedName is absent.
                if(mappedName == null || mappedName.length() == 0) jndiName =  BaseBeanMetaData.DEFAULT_SESSION_NAME;
                resourseMapping.put(resName, new LinkRef(jndiName));
            } else if(resType.getName().equals(URL.class.getName())) {
            }
        }
        
        private void bindClassLevelPersistenceUnit() {
            for(PersistenceUnitReference puRef : bmi.getPersistenceUnit()) {
                String puRefName = puRef.getName(); 
                String unitName = puRef.getUnitName();
                // A class-level @PersistenceUnit must name its reference; a missing unitName is
                // filled in only when exactly one persistence unit exists.
                if(puRefName ==  null || puRefName.length() == 0) 
                    throw new RuntimeException("Name can not be empty when @PersistenceUnit is uesd on bean class!");
                if(unitName == null || unitName.length() == 0) {
                    if(bmi.getPersistenceUnitMap().size() != 1)
                        throw new RuntimeException("unitname must not be specified when multiple persistence units exist!");
                    else 
                        unitName = (String)(bmi.getPersistenceUnitMap().keySet()).toArray()[0];
                }
                persistenceUnitMapping.put(puRefName, new LinkRef("java:comp/" + unitName));
            }
            
        }
        
        private void bindMethodLevelPersistenceUnit() {
            Map<Method, PersistenceUnitReference> puRefs = getBtdi().getMethod2PersistenceUnitMap();
            for(Method method : puRefs.keySet()) {
                PersistenceUnitReference puRef = puRefs.get(method);
                String puRefName = puRef.getName(); 
                String unitName = puRef.getUnitName();
                if(!method.getName().startsWith("set"))
                    throw new RuntimeException("Invalid Method: @Persistence annotation can only be used on setter method!");                
                // The setter's first parameter must be exactly EntityManagerFactory, compared by
                // class name.
                if(!method.getParameterTypes()[0].getName().equals(EntityManagerFactory.class.getName()))
                    throw new RuntimeException("Invalid Method: Setter method annotated with @Persistence annotation must have a EntityManagerFactory type parameter!");
                if(puRefName == null || puRefName.length() == 0) {
                    String str = method.getName().substring(3);
                    String fieldName = str.substring(0,1).toLowerCase() + str.substring(1);
                    puRefName = method.getDeclaringClass().getName() + "/" + fieldName;
                }
                if(unitName == null || unitName.length() == 0) {
                    if(bmi.getPersistenceUnitMap().size() != 1)
                        throw new RuntimeException("unitname must not be specified when multiple persistence units exist!");
                    else 
                        unitName = (String)(bmi.getPersistenceUnitMap().keySet()).toArray()[0];
                }
                persistenceUnitMapping.put(puRefName, new LinkRef("java:comp/" + unitName));
            }
        }
        
        private void bindFieldLevelPersistenceUnit() {
            Map<Field, PersistenceUnitReference> puRefs = getBtdi().getField2PersistenceUnitMap();
            for(Field field : puRefs.keySet()) {
                PersistenceUnitReference puRef = puRefs.get(field);
                String puRefName = puRef.getName(); 
                String unitName = puRef.getUnitName();
                
                // The field-level default name is declaringClass/fieldName, and the unit name
                // defaults as for the other levels.
                if(puRefName == null || puRefName.length() == 0)
                    puRefName = field.getDeclaringClass().getName() + "/" + field.getName();
                if(unitName == null || unitName.length() == 0) {
                    if(bmi.getPersistenceUnitMap().size() != 1)
                        throw new RuntimeException("unitname must not be specified when multiple persistence units exist!");
                    else 
                        unitName = (String)(bmi.getPersistenceUnitMap().keySet()).toArray()[0];
                }
                persistenceUnitMapping.put(puRefName, new LinkRef("java:comp/" + unitName));
            }
        }
        
        private void bindClassLevelPersistenceContext() {
            for(PersistenceContextReference pcRef : bmi.getPersistence()) {
                String pcRefName = pcRef.getName();
                String unitName = pcRef.getUnitName();
                // Each reference gets its own EntityManager, created from the unit's factory at
                // bind time; a unitName absent from the unit map makes get return null and the
                // createEntityManager call throw a NullPointerException.
                if(pcRefName ==  null || pcRefName.length() == 0) 
                    throw new RuntimeException("Name can not be empty when @PersistenceContext is uesd on bean class!");
                if(unitName == null || unitName.length() == 0)
                    if(bmi.getPersistenceUnitMap().size() != 1)
                        throw new RuntimeException("unitname must not be specified when multiple persistence units exist!");
                    else 
                        unitName = (String)(bmi.getPersistenceUnitMap().keySet()).toArray()[0];
                EntityManager entityManager = (bmi.getPersistenceUnitMap().get(unitName)).createEntityManager();
                persistenceContextMapping.put(pcRefName, entityManager);
            }
        }
        
        private void bindMethodLevelPersistenceContext() {
            Map<Method, PersistenceContextReference> pcRefs = getBtdi().getMethod2PersistenceContextMap();
            for(Method method : pcRefs.keySet()) {
                PersistenceContextReference pcRef = pcRefs.get(method);
                String pcRefName = pcRef.getName(); 
                String unitName = pcRef.getUnitName();
                if(!method.getName().startsWith("set"))
                    throw new RuntimeException("Invalid Method: @Persistence annotation can only be used on setter method!");                
                // The setter's first parameter must be exactly EntityManager; a subtype or other
                // type is rejected.
                if(!method.getParameterTypes()[0].getName().equals(EntityManager.class.getName()))
                    throw new RuntimeException("Invalid Method: Setter method annotated with @PersistenceContext" +
                            " annotation must have a EntityManager type parameter!");
                if(pcRefName == null || pcRefName.length() == 0) {
                    String str = method.getName().substring(3);
                    String fieldName = str.substring(0,1).toLowerCase() + str.substring(1);
                    pcRefName = method.getDeclaringClass().getName() + "/" + fieldName;
                }
                if(unitName == null || unitName.length() == 0) {
                    if(bmi.getPersistenceUnitMap().size() != 1)
                        throw new RuntimeException("unitname must not be specified when multiple persistence units exist!");
                    else 
                        unitName = (String)(bmi.getPersistenceUnitMap().keySet()).toArray()[0];
                }
                // A new EntityManager is created per method reference, so two references to the
                // same unit hold different managers.
                EntityManager entityManager = (bmi.getPersistenceUnitMap().get(unitName)).createEntityManager();
                persistenceContextMapping.put(pcRefName, entityManager);
            }
        }
        
        private void bindFieldLevelPersistenceContext() {
            Map<Field, PersistenceContextReference> pcRefs = getBtdi().getField2PersistenceContextMap();
            for(Field field : pcRefs.keySet()) {
                PersistenceContextReference pcRef = pcRefs.get(field);
                String pcRefName = pcRef.getName(); 
                String unitName = pcRef.getUnitName();
                
                if(pcRefName == null || pcRefName.length() == 0)
                    pcRefName = field.getDeclaringClass().getName() + "/" + field.getName();
                if(unitName == null || unitName.length() == 0) {
                    if(bmi.getPersistenceUnitMap().size() != 1)
                        throw new RuntimeException("unitname must not be specified when multiple persistence units exist!");
                    else 
                        unitName = (String)(bmi.getPersistenceUnitMap().keySet()).toArray()[0];
                }
                // Field-level context references also receive their own new EntityManager each
                // time bind runs.
                EntityManager entityManager = (bmi.getPersistenceUnitMap().get(unitName)).createEntityManager();
                persistenceContextMapping.put(pcRefName, entityManager);
            }
        }
        
        private boolean isSimpleEnvEntry(Class type) {
        	String typeName = type.getName();
        	// True for String and the eight primitive types by name; boxed types such as Integer
        	// do not match.
        	return String.class.getName().equals(typeName)
        		|| char.class.getName().equals(typeName)
        		|| int.class.getName().equals(typeName)
        		|| boolean.class.getName().equals(typeName)
        		|| double.class.getName().equals(typeName)
        		|| byte.class.getName().equals(typeName)
        		|| short.class.getName().equals(typeName)
        		|| long.class.getName().equals(typeName)
        		|| float.class.getName().equals(typeName);
        }
        
        private void createEjbLocalRefMapping() {
        	// Only clears the map, so after bind ejbLocalRefMapping holds no entries.
        	ejbLocalRefMapping.clear();
        }
        
        private String getJndiName(String module, String ejbName) {
        	// A null module means the current one: the one-argument overload calls back with
        	// moduleName.
        	if(module == null) {
        		return getJndiName(ejbName);
        	}
        	BeanDeploymentInfo bdi = appInfo.getComponent(module, ejbName);
        	// Returns the target's remote JNDI name, which is null for a local-only bean, or null
        	// when no such component exists.
        	if(bdi != null)
        		return bdi.getJndiName();
        	return null;
        }
        
        private String getLocalJndiName(String module, String ejbName) {
        	if(module == null) {
        		return getLocalJndiName(ejbName);
        	}
        	BeanDeploymentInfo bdi = appInfo.getComponent(module, ejbName);
        	// Same lookup for the local JNDI name, null for a remote-only bean or an unknown
        	// component.
        	if(bdi != null)
        		return bdi.getLocalJndiName();
        	return null;
        }
        
        private String getJndiName(String ejbName) {
        	return getJndiName(moduleName, ejbName);
        }

        private String getLocalJndiName(String ejbName) {
        	return getLocalJndiName(moduleName, ejbName);
        }

        /**
         * Each interface method gets the attribute of the same-signature public bean method as a
         * Byte; the interface label passed in does not change the result.
         */
        protected void buildTransactionAttributes() {
            if(homeInterface != null)
            {
                // Get all the metadata about the methods of the home interface
                Method[] homeMethods = homeInterface.getMethods();
                for (int i = 0; i < homeMethods.length; i++) {
                    Byte transactionType = new Byte(getMethodTransactionType(homeMethods[i].getName(), homeMethods[i].getParameterTypes(), "Home"));
                    transactionAttributes.put(homeMethods[i], transactionType);
                }
            }

            // Get all the metadata about the methods of the remote interface
            for (Class inter : remoteInterfaces) {
                Method[] remoteMethods = inter.getMethods();
                for (int i = 0; i < remoteMethods.length; i++) {
                    Byte transactionType = new Byte(getMethodTransactionType(remoteMethods[i].getName(), remoteMethods[i].getParameterTypes(), "Remote"));
                    transactionAttributes.put(remoteMethods[i], transactionType);
                }
            }
            
            if(localHomeInterface != null)
            {
                // Get all the metadata about the methods of the local home interface
                Method[] homeMethods = localHomeInterface.getMethods();
                for (int i = 0; i < homeMethods.length; i++) {
                    Byte transactionType = new Byte(getMethodTransactionType(homeMethods[i].getName(), homeMethods[i].getParameterTypes(), "LocalHome"));
                    transactionAttributes.put(homeMethods[i], transactionType);
                }
            }

            // Get all the metadata about the methods of the local interface
            for (Class inter : localInterfaces) {
                Method[] localMethods = inter.getMethods();
                for (int i = 0; i < localMethods.length; i++) {
                    Byte transactionType = new Byte(getMethodTransactionType(localMethods[i].getName(), localMethods[i].getParameterTypes(), "Local"));
                    transactionAttributes.put(localMethods[i], transactionType);
                }
            }

            // The @Timeout method, which the container calls for a timer, is keyed by the bean's
            // own Method.
            Method timeoutMethod = getTimeoutMethod();
            if (timeoutMethod != null) {
                transactionAttributes.put(timeoutMethod, new Byte(getMethodTransactionType(timeoutMethod.getName(), timeoutMethod.getParameterTypes(), null)));
            }
        }

        /**
         * Each interface method is either put on excludeList when its bean method is deny-all, or
         * given its role set when one is returned; methods that yield null get neither.
         */
        protected void buildMethodPermissionMapping() {
            // Get all the metadata about the methods of the remote home interface
            if(homeInterface != null)
            {
                Method[] homeMethods = homeInterface.getMethods();
                for (int i = 0; i < homeMethods.length; i++) {
                    if (isExcluded(homeMethods[i].getName(), homeMethods[i].getParameterTypes(), false))
                        excludeList.add(homeMethods[i]);
                    else {
                        Set roles = getMethodPermissions(homeMethods[i].getName(), homeMethods[i].getParameterTypes(), "Home");
                        if (roles != null) methodPermissions.put(homeMethods[i], roles);
                    }
                }
            }

            // Get all the metadata about the methods of the remote interface
            for (Class inter : remoteInterfaces) {
                Method[] remoteMethods = inter.getMethods();
                for (int i = 0; i < remoteMethods.length; i++) {
                    if (isExcluded(remoteMethods[i].getName(), remoteMethods[i].getParameterTypes(), true))
                        excludeList.add(remoteMethods[i]);
                    else {
                        Set roles = getMethodPermissions(remoteMethods[i].getName(), remoteMethods[i].getParameterTypes(), "Remote");
                        if (roles != null) methodPermissions.put(remoteMethods[i], roles);
                    }
                }
            }
            if(localHomeInterface != null)
            {
                Method[] homeMethods = localHomeInterface.getMethods();
                for (int i = 0; i < homeMethods.length; i++) {
                    if (isExcluded(homeMethods[i].getName(), homeMethods[i].getParameterTypes(), false))
                        excludeList.add(homeMethods[i]);
                    else {
                        Set roles = getMethodPermissions(homeMethods[i].getName(), homeMethods[i].getParameterTypes(), "LocalHome");
                        if (roles != null) methodPermissions.put(homeMethods[i], roles);
                    }
                }
            }

            // Get all the metadata about the methods of the local interface
            for (Class inter : localInterfaces) {
                Method[] localMethods = inter.getMethods();
                for (int i = 0; i < localMethods.length; i++) {
                    // Exclusion and roles are looked up on the bean class by name and parameter
                    // types, so all interfaces declaring the same signature share the outcome.
                    if (isExcluded(localMethods[i].getName(), localMethods[i].getParameterTypes(), true))
                        excludeList.add(localMethods[i]);
                    else {
                        Set roles = getMethodPermissions(localMethods[i].getName(), localMethods[i].getParameterTypes(), "Local");
                        if (roles != null) methodPermissions.put(localMethods[i], roles);
                    }
                }
            }
        }

        protected void buildInterceptorList() throws DeploymentException {

            InterceptorMetaData interceptorMetaData = new InterceptorMetaData();
        }

        protected void buildSecurityRoleMapping() {
            // set the tag run-as into the context
            if (bmi.getRunAs() != null) {
                try {
                    // The run-as role name is copied as returned by bmi; the catch sets it to null
                    // if reading it throws.
                    runasRoleName = bmi.getRunAs();
                } catch (Exception e) {
                    runasRoleName = null;
                }
            }

            // map each declared role to itself
            if(bmi.getDeclareRoles() != null)
                for(String roleRef : bmi.getDeclareRoles())
                    securityRoleMapping.put(roleRef, roleRef);
        }

        @Override
        public Method getTimeoutMethod() {
            // Null when no BeanMetaInfo is set or it declares no timeout method.
            if(bmi != null)
                return bmi.getTimeoutMethod();
            return null;
        }

        @Override
        public List<InitMethod> getInitMethodList() {
            // Only SFBMetaInfo metadata carries init and remove methods; other beans get a new
            // empty list each call, so adding to it changes nothing stored.
            if(bmi instanceof SFBMetaInfo)
            {
                return ((SFBMetaInfo)bmi).getInitMethodList();
            }
            return new LinkedList<InitMethod>();
        }

        @Override
        public List<RemoveMethod> getRemoveMethod() {
            if(bmi instanceof SFBMetaInfo)
            {
                return ((SFBMetaInfo)bmi).getRemoveMethod();
            }
            return new LinkedList<RemoveMethod>();
        }

        @Override
        public boolean isApplicationException(Class excep) {
            // Both exception checks delegate to bmi, so they are only as complete as its
            // application-exception metadata.
            return bmi.isApplicationException(excep);
        }

        @Override
        public boolean isRollback(Class excep) {
            return bmi.isRollback(excep);
        }
        
        @Override
        public String getInterfaceTypeOfMethod(Method method) {
            // The view is decided from the method's declaring class: an interface matches when it
            // is that class or a supertype of it. Example: a method declared in an interface that
            // is both a remote and a local business interface yields "Remote_Local"; one declared
            // only in a remote interface yields "Remote".
            Class clazz = method.getDeclaringClass();
            boolean local = false;
            boolean remote = false;
            for (Class inter : getRemoteInterfaces()) {
                if (inter.isAssignableFrom(clazz)) {
                    remote = true;
                    break;
                }
            }
            for (Class inter : getLocalInterfaces()) {
                if (inter.isAssignableFrom(clazz)) {
                    local = true;
                    break;
                }
            }
            if (remote) {
                if (local) {
                    return "Remote_Local";
                } else {
                    return "Remote";
                }
            } else {
                if (local) {
                    return "Local";
                } else {
                    // Methods declared outside every business interface, such as those of Object
                    // or a superinterface, get null.
                    return null;
                }
            }
        }
}
