/*
 * Acts as a @PostConstruct interceptor that fills a bean's fields and setter-style methods from
 * the naming context before the chain proceeds. injectValues reads the EJBContext and the
 * BeanDeploymentInfo from the invocation's context data. It pushes that context on
 * ThreadLocalEJBContext for the whole call and pops it in a finally block. It then walks the field
 * maps and the method maps of the deployment info. Each helper picks a name, either the given one
 * or one derived from the member, prefixes it through decorateJNDI, looks it up in the
 * InitialContext made by the constructor and stores the result reflectively into the bean held in
 * the bean field.
 */
package pku.as.aop;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJBContext;
import javax.interceptor.InvocationContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.ejb3.EJBReference;
import pku.as.metadata.ejb3.PersistenceContextReference;
import pku.as.metadata.ejb3.PersistenceUnitReference;
import pku.as.metadata.ejb3.ResourceReference;

/**
 * Inject values as per the annotations @Resource @EJB 
 *
 */
public class DependencyInjectionPOJO{
	private static final Log logger = LogFactory.getLog(DependencyInjectionPOJO.class);
	private Object bean;
    private EJBContext context;
    /**
     * Built once per instance by the constructor and used by every lookup that goes through
     * decorateJNDI.
     */
    private InitialContext ctx;
    private BeanDeploymentInfo m_bdi;
    
    public DependencyInjectionPOJO(){
        try{
            // This is a JVM-wide system property, so any later InitialContext in the process that
            // is created without its own environment also uses this factory.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, 
                    "pku.as.naming.ServerCtxFactory");
            ctx = new InitialContext();        
        }catch(NamingException e){
        	logger.error("Failed in get InitialContext!");
            throw new RuntimeException("Failed in get InitialContext ", e);
        }
    }
    
    @PostConstruct
    public void injectValues(InvocationContext ic) throws Exception{
    	Map<String, Object> data = ic.getContextData();
        // The caller must put the "EJBContext" and "BDI" entries into the context data; a missing
        // BDI leaves m_bdi null, so the getBtdi call below throws, and the finally block still
        // pops the context.
        this.context = (EJBContext) data.get("EJBContext");
        try
        {
	        // Pushed before any lookup, so a lookup of the EJBContext entry during injection or
	        // during the rest of the chain returns this bean's context. The finally block pops it
	        // on every exit, exceptions included.
	        ThreadLocalEJBContext.push(this.context);
	        // Kept in a field because the inject helpers read bean instead of taking it as a
	        // parameter.
	        bean = ic.getTarget();
	        m_bdi = (BeanDeploymentInfo) data.get("BDI");
	        // Without type-level deployment info there is nothing to inject; the chain still
	        // proceeds before the early return.
	        if (m_bdi.getBtdi() == null)
	        {
	        	ic.proceed();
	        	return ;
	        }
	        Map<Field, ResourceReference> f2r = m_bdi.getBtdi().getField2ResourceMap();
	        Map<Field, EJBReference> f2e = m_bdi.getBtdi().getField2EJBMap();
	        
	        Map<Field, PersistenceContextReference> f2p = m_bdi.getBtdi().getField2PersistenceContextMap();
	        Map<Field, PersistenceUnitReference> f2pu = m_bdi.getBtdi().getField2PersistenceUnitMap();
	     
	        /* 对返回模式为field的EJB,Resource进行注入 */
	        for (Field f : f2r.keySet()){
	        	// Resource references pass their declared type so that inject2Field can skip a
	        	// missing simple env entry or UserTransaction.
	        	inject2Field(f,f2r.get(f).getName(),f2r.get(f).getType());
	        }
	        for (Field f : f2e.keySet()){
	        	// EJB references pass null as the type, so a failed EJB lookup always throws.
	        	inject2Field(f,f2e.get(f).getName(),null);
	        }
	        
	        for (Field f : f2p.keySet()){
	        	injetctPersistenceContext2Field(f,f2p.get(f).getName());
	        }
	        
	        for (Field f : f2pu.keySet()){
	        	injetctPersistenceUnit2Field(f,f2pu.get(f).getName());
	        }
	        
	        Map<Method, ResourceReference> m2r = m_bdi.getBtdi().getMethod2ResourceMap();
	        Map<Method, EJBReference> m2e = m_bdi.getBtdi().getMethod2EJBMap();
	        
	        Map<Method, PersistenceContextReference> m2p = m_bdi.getBtdi().getMethod2PersistenceContextMap();
	        Map<Method, PersistenceUnitReference> m2pu = m_bdi.getBtdi().getMethod2PersistenceUnitMap();
	        
	        /*对返回模式为method的EJB,Resource进行注入 */
	        for (Method m : m2r.keySet()){
	        	inject2Method(m,m2r.get(m).getName());
	        }
	        for (Method m : m2e.keySet()){
	        	inject2Method(m,m2e.get(m).getName());
	        }
	        
	        for (Method m : m2p.keySet()){
	        	injetctPersistenceContext2Method(m,m2p.get(m).getName());
	        }
	        for (Method m : m2pu.keySet()){
	        	injetctPersistenceUnit2Method(m,m2pu.get(m).getName());
	        }
	         
	        // proceed runs inside the try, so the EJBContext stays pushed while the rest of the
	        // chain runs.
	        ic.proceed();
        }
        finally
        {
        	ThreadLocalEJBContext.pop();
        }
        
	}
	
	/*通用方法注入*/
	private void inject2Field(Field field, String encName,Class type){
	    // A null or empty name falls back to the declaring class name plus the field name. For
	    // example, field ds of com.x.Foo becomes com.x.Foo/ds and is looked up as
	    // java:comp/env/com.x.Foo/ds.
	    String jndiName = encName;//元数据的encName，需要根据是否为私有及前缀来定义 如何进行查询
	    if (null == jndiName || jndiName.length() == 0)
	    {
	    	jndiName = field.getDeclaringClass().getName() + "/" + field.getName();
	    }
	    Object target = null;
	    try{	       
	        target = ctx.lookup(decorateJNDI(jndiName));
	    }catch (NamingException e){
	    	/* missing simple env entries and UserTransaction are skipped */
	    	if (type != null && (isSimpleEnvEntry(type) || UserTransaction.class.isAssignableFrom(type)))
	    	{
	    		return ;
	    	}
	    	
	    	logger.error("Failed in inject " + jndiName + " to field: " + field.getName());
	        throw new RuntimeException( "Failed in inject " + jndiName + " to field: " + field.getName(), e);
	    }
	    try{
	        // setAccessible lets private fields be written; a value of the wrong type shows up as
	        // IllegalArgumentException and is rethrown unchecked.
	        field.setAccessible(true);
	        field.set(bean,target);
	    }
	    catch (IllegalArgumentException e)
	    {
	        throw new RuntimeException(e);
	    }
	    catch (IllegalAccessException e){
	        throw new RuntimeException(e);
	    }
	}
	
	private void inject2Method(Method method, String encName){
		String jndiName = encName;//元数据的encName，需要根据是否为私有及前缀来定义 如何进行查询
	    if (null == jndiName || jndiName.length() == 0)
	    {
		    // Derives the property name by dropping the first three characters of the method name
		    // and lowercasing the next one. For example, setDataSource gives DataSource, then
		    // dataSource, so the name becomes com.x.Foo/dataSource. A method name of three
		    // characters or fewer makes substring throw.
		    String str = method.getName().substring(3);
		    String fieldName = str.substring(0, 1).toLowerCase() + str.substring(1);
		    jndiName = method.getDeclaringClass().getName() + "/" + fieldName;
	    }
	    Object target = null;
	    try{	       
	        target = ctx.lookup(decorateJNDI(jndiName));
	    }catch (NamingException e){
	        logger.error("Failed in inject " + jndiName + " to method: " + method.getName());
	        throw new RuntimeException( "Failed in inject " + jndiName + " to method: " + method.getName(), e);
	    }
	    // invoke the injector METHOD    
	    try{
	        method.setAccessible(true);
	        // The looked-up object is passed as the single argument; an exception thrown by the
	        // method itself arrives as InvocationTargetException and is rethrown wrapped.
	        method.invoke(bean,target);
	    }catch (IllegalArgumentException e){
	        throw new RuntimeException(e);
	    }catch (IllegalAccessException e){
	        throw new RuntimeException(e);
	    }catch (InvocationTargetException e){
	        throw new RuntimeException(e);
	    }

	}
	
   private void injectResource2Method(Method m,ResourceReference resRef){
        // If the reference carries a non-empty name, use it.
        // If not - infer the jndi name from the method name.
        String jndiName = null;
        if (resRef.getName() == null || resRef.getName().length()==0){
            String str = m.getName().substring(3);
            String fieldName = str.substring(0, 1).toLowerCase() + str.substring(1);
            jndiName = m.getDeclaringClass().getName() + "/" + fieldName;
        } else{
            jndiName = resRef.getName();
        }
        try{
            Object inject = context.lookup(jndiName);
            m.setAccessible(true);
            m.invoke(bean, inject);
        } catch (IllegalArgumentException e){
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
    }

    private void injectResource2Field(Field field,ResourceReference resRef){
        String jndiName = null;
        if (resRef.getName() == null || resRef.getName().length()==0){
            jndiName = field.getDeclaringClass().getName() + "/" + field.getName();
        } else{
            jndiName = resRef.getName();
        }
        try{
            Object target = context.lookup(jndiName);
            field.setAccessible(true);
            field.set(bean, target);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        }
    }
    
    private void injectEJB2Method(Method m,EJBReference ejbRef){
        String jndiName = null;
        if (ejbRef.getName() == null || ejbRef.getName().length()==0){
            String str = m.getName().substring(3);
            String fieldName = str.substring(0, 1).toLowerCase() + str.substring(1);
            jndiName = m.getDeclaringClass().getName() + "/" + fieldName;
        }else{
            jndiName = ejbRef.getName();
        }
        try{
            Object inject = context.lookup(jndiName);
            m.setAccessible(true);
            m.invoke(bean, inject);
        }catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }catch (IllegalAccessException e){
        	e.printStackTrace();
        }catch (InvocationTargetException e){
        	e.printStackTrace();
        }
    }

    private void injectEJB2Field(Field field,EJBReference ejbRef){
        String jndiName = null;
        if (ejbRef.getName() == null||ejbRef.getName().length()==0 )
             jndiName = field.getDeclaringClass().getName() + "/" + field.getName();
        else
            jndiName = ejbRef.getName();
        Object target = context.lookup(jndiName);
        try{
            field.setAccessible(true);
            field.set(bean, target);
        }
        catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
        catch (IllegalAccessException e) {
        	e.printStackTrace();
        }
    }
	    
    private void injetctPersistenceContext2Field(Field field,String refName){
        String jndiName = null;
        Object entityManager = null;
        // Uses the same default naming as inject2Field, but a missing persistence context is never
        // skipped: the NamingException is logged and rethrown unchecked.
        if (refName == null||refName.length()==0 )
             jndiName = field.getDeclaringClass().getName() + "/" + field.getName();
        else
            jndiName = refName;
 	    try{	       
 	        entityManager = ctx.lookup(decorateJNDI(jndiName));
 	    }catch (NamingException e){
 	        logger.error("Failed in inject " + jndiName + " to field: " + field.getName());
 	        throw new RuntimeException( "Failed in inject " + jndiName + " to field: " + field.getName(), e);
 	    }
 	    try{
 	        field.setAccessible(true);
 	        field.set(bean,entityManager);
 	    }
 	    catch (IllegalArgumentException e)
 	    {
 	        throw new RuntimeException(e);
 	    }
 	    catch (IllegalAccessException e){
 	        throw new RuntimeException(e);
 	    }
    }
    
    private void injetctPersistenceUnit2Field(Field field,String refName){
    	String jndiName = null;
        Object entityManagerFactory = null;
        // Uses the same naming and failure rules as injetctPersistenceContext2Field; whatever
        // object the lookup returns is set on the field as is.
        if (refName == null||refName.length()==0 )
             jndiName = field.getDeclaringClass().getName() + "/" + field.getName();
        else
            jndiName = refName;
 	    try{	       
 	        entityManagerFactory = ctx.lookup(decorateJNDI(jndiName));
 	    }catch (NamingException e){
 	        logger.error("Failed in inject " + jndiName + " to field: " + field.getName());
 	        throw new RuntimeException( "Failed in inject " + jndiName + " to field: " + field.getName(), e);
 	    }
 	    try{
 	        field.setAccessible(true);
 	        field.set(bean,entityManagerFactory);
 	    }
 	    catch (IllegalArgumentException e){
 	        throw new RuntimeException(e);
 	    }
 	    catch (IllegalAccessException e){
 	        throw new RuntimeException(e);
 	    }    	  	    	
    }
    
    private void injetctPersistenceContext2Method(Method method,String refName){
    	String jndiName = null;
    	Object entityManager = null;
        // Uses the name rule from inject2Method, so the first three characters of the method name
        // are dropped here too.
        if (refName == null||refName.length()==0 ){
    	    String str = method.getName().substring(3);
    	    String fieldName = str.substring(0, 1).toLowerCase() + str.substring(1);
    	    jndiName = method.getDeclaringClass().getName() + "/" + fieldName;
        }else
        {
            jndiName = refName;
        }
 	    
 	    try{
 	        entityManager = ctx.lookup(decorateJNDI(jndiName));
 	    }catch (NamingException e){
	        logger.error("Failed in inject " + jndiName + " to method: " + method.getName());
	        throw new RuntimeException( "Failed in inject " + jndiName + " to method: " + method.getName(), e);
 	    }
 	    // invoke the injector METHOD
 	    try{
 	        method.setAccessible(true);
 	        method.invoke(bean,entityManager);
 	    } catch (IllegalArgumentException e)
 	    {
 	        throw new RuntimeException(e);
 	    }
 	    catch (IllegalAccessException e){
 	        throw new RuntimeException(e);
 	    }
 	    catch (InvocationTargetException e){
 	        throw new RuntimeException(e);
 	    }
    	
    }
    
    private void injetctPersistenceUnit2Method(Method method,String refName){
    	String jndiName = null;
    	Object entityManagerFactory = null;
        // Uses the same derivation as injetctPersistenceContext2Method; the looked-up object is
        // then passed to the method as its only argument.
        if (refName == null||refName.length() == 0 ){
    	    String str = method.getName().substring(3);
    	    String fieldName = str.substring(0, 1).toLowerCase() + str.substring(1);
    	    jndiName = method.getDeclaringClass().getName() + "/" + fieldName;
        }else
        {
            jndiName = refName;
        }
 	    
 	    try{	       
 	    	entityManagerFactory = ctx.lookup(decorateJNDI(jndiName));
 	    }catch (NamingException e){
	        logger.error("Failed in inject " + jndiName + " to method: " + method.getName());
	        throw new RuntimeException( "Failed in inject " + jndiName + " to method: " + method.getName(), e);
 	    }
 	    // invoke the injector METHOD
 	    try{
 	        method.setAccessible(true);
 	        method.invoke(bean,entityManagerFactory);
 	    }catch (IllegalArgumentException e)
 	    {
 	        throw new RuntimeException(e);
 	    }catch (IllegalAccessException e) {
 	        throw new RuntimeException(e);
 	    }catch (InvocationTargetException e){
 	        throw new RuntimeException(e);
 	    }
    }
	
	private boolean isSimpleEnvEntry(Class type)
	{
		String typeName = type.getName();
		// Compares class names, so only String and the primitive types match. A boxed type such as
		// Integer is named java.lang.Integer and does not match int.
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
	
    private String decorateJNDI(String name){
    	// Names already in the java: namespace pass through unchanged; any other name is taken as
    	// relative to the component environment, e.g. jdbc/ds becomes java:comp/env/jdbc/ds.
    	if (name.startsWith("java:"))
    	{
    		return name;
    	}
    	else
    	{
    		return "java:comp/env/" + name;
    	}
    	
    }
 
}
