/*
 * Collects message sub-services, binds one shared JMXManager into JNDI and starts each
 * sub-service, and turns a JMS Destination into a name by asking the sub-services and caching the
 * answer. The four fields servicesList, destList, destNameList and jmxManager are read and written
 * only through private getter/setter pairs. Those pairs use the InstanceManager instead of the
 * field when setComponentManager found that field's name among the manager's registered fields.
 * Each public or lifecycle method likewise reports entry and exit to the manager when its
 * signature string is registered. Sub-services arrive through addChild or setJMSService, leave
 * through unsetJMSService, and are all dropped by stopService.
 */
package pku.as.message;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.Vector;

import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

import pku.as.common.ServiceBase;
import pku.as.common.mbean.ManageableBean;
import pku.as.message.jms.JMSServiceMBean;
import pku.as.message.management.impl.JMXManagerImpl;
import pku.as.services.message.JMSManagementListener;
import pku.as.services.message.JMXManager;

/**
 * <p>
 * 消息服务，包含管理JMS消息的全部操作。
 * </p>
 */
public class MessageServices extends ServiceBase implements MessageServicesMBean, Pojo {

    /**
     * Set first by the constructor; the accessors and callback checks only touch it once their
     * matching flag has been turned on.
     */
    private InstanceManager componentManager;

    private static final long serialVersionUID = 1L;
    private boolean serialVersionUIDManaged;

    /**
     * Returns the local field unless the manager registered servicesList, in which case
     * getterCallback supplies the value; destList, destNameList and jmxManager follow the same
     * pattern.
     */
    private Vector/* <ManageableBean> */getServicesList() {
        if (!servicesListManaged) {
            return servicesList;
        }
        return (Vector) componentManager.getterCallback("servicesList");
    }

    /**
     * With a managed field the assignment is skipped and the value goes to setterCallback, so the
     * local field is then not the one holding the value.
     */
    private void setServicesList(Vector servicesList) {
        if (!servicesListManaged) {
            this.servicesList = servicesList;
        } else {
            componentManager.setterCallback("servicesList", servicesList);
        }
    }

    @SuppressWarnings("unchecked")
    private Vector/* <ManageableBean> */servicesList;
    private boolean servicesListManaged;

    private Vector/* <Destination> */getDestList() {
        if (!destListManaged) {
            return destList;
        }
        return (Vector) componentManager.getterCallback("destList");
    }

    private void setDestList(Vector destList) {
        if (!destListManaged) {
            this.destList = destList;
        } else {
            componentManager.setterCallback("destList", destList);
        }
    }

    @SuppressWarnings("unchecked")
    private Vector/* <Destination> */destList;
    private boolean destListManaged;

    private Vector/* <String> */getDestNameList() {
        if (!destNameListManaged) {
            return destNameList;
        }
        return (Vector) componentManager.getterCallback("destNameList");
    }

    private void setDestNameList(Vector destNameList) {
        if (!destNameListManaged) {
            this.destNameList = destNameList;
        } else {
            componentManager.setterCallback("destNameList", destNameList);
        }
    }

    @SuppressWarnings("unchecked")
    private Vector/* <String> */destNameList;
    private boolean destNameListManaged;

    private JMXManager getJmxManager() {
        if (!jmxManagerManaged) {
            return jmxManager;
        }
        return (JMXManager) componentManager.getterCallback("jmxManager");
    }

    private void setJmxManager(JMXManager jmxManager) {
        if (!jmxManagerManaged) {
            this.jmxManager = jmxManager;
        } else {
            componentManager.setterCallback("jmxManager", jmxManager);
        }
    }

    /**
     * One JMXManager shared by all JMS services: each receives it through setJMXManager, it is
     * bound in JNDI at start, and listener registrations are forwarded to it.
     */
    private JMXManager jmxManager;
    private boolean jmxManagerManaged;

    private static Log logger = LogFactory.getLog(MessageServices.class);

    private boolean loggerManaged;

    /**
     * Each Callback flag is true only when setComponentManager finds that method's signature
     * string among the manager's registered methods; they default to false, so the entry and exit
     * calls are otherwise skipped.
     */
    private boolean initCallback;

    /**
     * 构造函数。
     * 
     * @param manager
     *            iPOJO上下文
     */
    public MessageServices(InstanceManager manager) {
        // Must come first: it sets the Managed and Callback flags that the following setters and
        // checks read; a setter called earlier would see every flag false.
        setComponentManager(manager);
        if (initCallback) {
            componentManager.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
        }
        // Initial capacity of 5; the Vector grows as more services are added.
        setServicesList(new Vector(5));
        setDestList(new Vector());
        setDestNameList(new Vector());
        // The manager is constructed with a reference to this service object.
        setJmxManager(new JMXManagerImpl(this));
        if (initCallback) {
            componentManager.exitCallback("$initorg_apache_felix_ipojo_InstanceManager", null);
        }
    }

    private boolean addChildCallback;

    /**
     * iPOJO回调函数。用于自动添加子服务节点。
     * 
     * @param service
     *            被自动添加的子服务
     */
    @SuppressWarnings("unchecked")
    public void addChild(ManageableBean service) {
        if (addChildCallback) {
            componentManager.entryCallback("addChildpku_as_common_mbean_ManageableBean");
        }
        // No duplicate check, so a service delivered here and also through setJMSService appears
        // twice and is started twice.
        getServicesList().add(service);
        if (addChildCallback) {
            componentManager.exitCallback("addChildpku_as_common_mbean_ManageableBean", null);
        }
    }

    private boolean getServiceNameCallback;

    /**
     * 获取服务名称。
     * 
     * @return 服务名称
     */
    public String getServiceName() {
        if (getServiceNameCallback) {
            componentManager.entryCallback("getServiceName");
        }
        // The name is a constant; the exit callback receives it as the return value.
        String name = "Message services";
        if (getServiceNameCallback) {
            componentManager.exitCallback("getServiceName", name);
        }
        return name;
    }

    private boolean setJMSServiceCallback;

    /**
     * iPOJO回调函数，添加JMS消息服务。
     * 
     * @param service
     *            被添加的JMS服务
     */
    public void setJMSService(JMSServiceMBean service) {
        if (setJMSServiceCallback) {
            componentManager.entryCallback("setJMSServicepku_as_message_jms_JMSServiceMBean");
        }
        getServicesList().add(service);
        // Hands over the shared manager at once, so a service arriving after startService still
        // gets it; startService sets it again for every listed service.
        service.setJMXManager(getJmxManager());
        if (setJMSServiceCallback) {
            componentManager.exitCallback("setJMSServicepku_as_message_jms_JMSServiceMBean", null);
        }
    }

    private boolean unsetJMSServiceCallback;

    /**
     * iPOJO回调函数，删除JMS消息服务。
     * 
     * @param service
     *            被删除的JMS服务
     */
    public void unsetJMSService(JMSServiceMBean service) {
        if (unsetJMSServiceCallback) {
            componentManager.entryCallback("unsetJMSServicepku_as_message_jms_JMSServiceMBean");
        }
        // Vector.remove(Object) drops only the first equal element and returns false when the
        // service is absent; names cached from this service stay in destList.
        getServicesList().remove(service);
        if (unsetJMSServiceCallback) {
            componentManager.exitCallback("unsetJMSServicepku_as_message_jms_JMSServiceMBean", null);
        }
    }

    private boolean startServiceCallback;

    /**
     * 启动服务。
     * 
     */
    @Override
    protected void startService() throws Exception {
        if (startServiceCallback) {
            componentManager.entryCallback("startService");
        }
        logger.info("Try to bind JMS-JMXManager");
        // Bind JMS to Management
        Context ctx = new InitialContext();
        // rebind replaces any existing binding under that name, so a repeated start does not fail
        // on an already bound name.
        ctx.rebind("pku.as.message.management.api.JMXManager", getJmxManager());
        logger.info("JMS-JMXManager bound!");
        logger.info("Try to start all message services...");
        // Any exception from reflection or start propagates out of startService, leaving the
        // remaining services unstarted.
        for (int i = 0; i < getServicesList().size(); i++) {
            ManageableBean service = (ManageableBean) getServicesList().get(i);
            // Set JMSJMXManager
            ClassLoader loader = service.getClass().getClassLoader();
            // The JMSServiceMBean type is loaded through the service's own class loader and
            // setJMXManager is invoked reflectively, so the call matches the type the service
            // itself sees; a service lacking that interface makes invoke throw
            // IllegalArgumentException.
            Class c = loader.loadClass("pku.as.message.jms.JMSServiceMBean");
            Method method = c.getMethod("setJMXManager", JMXManager.class);
            method.invoke(service, getJmxManager());

            service.start();
        }
        logger.info("All the message services have been started!");
        if (startServiceCallback) {
            componentManager.exitCallback("startService", null);
        }
    }

    private boolean stopServiceCallback;

    /**
     * 关闭服务。
     * 
     */
    @Override
    protected void stopService() throws Exception {
        if (stopServiceCallback) {
            componentManager.entryCallback("stopService");
        }
        logger.info("Try to stop all message services...");
        // Stopping consists of clearing the list; the destination cache and the JNDI binding
        // remain as they were.
        getServicesList().clear();
        logger.info("All the message services have been stoped!");
        if (stopServiceCallback) {
            componentManager.exitCallback("stopService", null);
        }
    }

    private boolean addManagementMsgListenerCallback;

    /**
     * 添加一个监听JMX管理事件的监听器。
     * 
     * @param listener
     *            JMX事件监听器
     */
    public void addManagementMsgListener(JMSManagementListener listener) {
        if (addManagementMsgListenerCallback) {
            componentManager.entryCallback("addManagementMsgListenerpku_as_services_message_JMSManagementListener");
        }
        // Delegates to the shared JMXManager, which keeps the listener bookkeeping.
        getJmxManager().addManagementMsgListener(listener);
        if (addManagementMsgListenerCallback) {
            componentManager.exitCallback("addManagementMsgListenerpku_as_services_message_JMSManagementListener", null);
        }
    }

    private boolean removeManagementMsgListenerCallback;

    /**
     * 删除一个监听JMX管理事件的监听器。
     * 
     * @param listener
     *            JMX事件监听器
     */
    public void removeManagementMsgListener(JMSManagementListener listener) {
        if (removeManagementMsgListenerCallback) {
            componentManager.entryCallback("removeManagementMsgListenerpku_as_services_message_JMSManagementListener");
        }
        getJmxManager().removeManagementMsgListener(listener);
        if (removeManagementMsgListenerCallback) {
            componentManager.exitCallback("removeManagementMsgListenerpku_as_services_message_JMSManagementListener", null);
        }
    }

    private boolean findDestinationNameCallback;

    /**
     * 确定目的地名称。
     * 
     * @param dest
     *            目的地
     * @return 目的地名称，找不到时返回null
     */
    @SuppressWarnings("unchecked")
    public synchronized String findDestinationName(Destination dest) {
        if (findDestinationNameCallback) {
            componentManager.entryCallback("findDestinationNamejavax_jms_Destination");
        }
        // Example: the first lookup of queue Q misses the cache and asks the services in order; if
        // the second answers "orders", Q and "orders" are appended at the same index, and the next
        // lookup of Q returns "orders" here without reflection. synchronized keeps that
        // search-and-append sequence consistent across concurrent calls.
        int index = getDestList().indexOf(dest);
        if (index >= 0) { // 在缓存中找到目的地
            String name = (String) getDestNameList().elementAt(index);
            if (findDestinationNameCallback) {
                componentManager.exitCallback("findDestinationNamejavax_jms_Destination", name);
            }
            return name;
        } else { // 缓存中找不到
            for (int i = 0; i < getServicesList().size(); i++) {
                ManageableBean service = (ManageableBean) getServicesList().get(i);
                ClassLoader cl = service.getClass().getClassLoader();
                String found;
                try {
                    // Same per-loader reflective lookup as in startService, here calling the
                    // service's findDestinationName.
                    Class c = cl.loadClass("pku.as.message.jms.JMSServiceMBean");
                    Method method = c.getMethod("findDestinationName", Destination.class);
                    Object name = method.invoke(service, dest);
                    // A null answer means this service does not know the destination, so the next
                    // one is asked.
                    if (name == null) {
                        continue;
                    }
                    getDestList().add(dest);
                    getDestNameList().add(name.toString());
                    found = name.toString();
                } catch (Exception e) {
                    // Reflection or lookup failures are printed and treated as a miss, so one
                    // failing service does not end the search.
                    e.printStackTrace();
                    continue;
                }
                if (findDestinationNameCallback) {
                    componentManager.exitCallback("findDestinationNamejavax_jms_Destination", found);
                }
                return found;
            }
        }
        // Reached when the cache missed and no service returned a name; null is not cached, so a
        // later call repeats the full search.
        if (findDestinationNameCallback) {
            componentManager.exitCallback("findDestinationNamejavax_jms_Destination", null);
        }
        return null;
    }

    /**
     * Reads the registered field and method names once and turns matching entries into the Managed
     * and Callback flags; a null set leaves all of its flags false. Method strings are the method
     * name followed by its parameter type's qualified name with dots replaced by underscores, and
     * must match exactly.
     */
    private void setComponentManager(InstanceManager manager) {
        componentManager = manager;
        Set registredFields = componentManager.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("servicesList")) {
                servicesListManaged = true;
            }
            if (registredFields.contains("destList")) {
                destListManaged = true;
            }
            if (registredFields.contains("logger")) {
                loggerManaged = true;
            }
            if (registredFields.contains("serialVersionUID")) {
                serialVersionUIDManaged = true;
            }
            if (registredFields.contains("destNameList")) {
                destNameListManaged = true;
            }
            if (registredFields.contains("jmxManager")) {
                jmxManagerManaged = true;
            }
        }
        Set registredMethods = componentManager.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
                initCallback = true;
            }
            if (registredMethods.contains("addChildpku_as_common_mbean_ManageableBean")) {
                addChildCallback = true;
            }
            if (registredMethods.contains("getServiceName")) {
                getServiceNameCallback = true;
            }
            if (registredMethods.contains("setJMSServicepku_as_message_jms_JMSServiceMBean")) {
                setJMSServiceCallback = true;
            }
            if (registredMethods.contains("unsetJMSServicepku_as_message_jms_JMSServiceMBean")) {
                unsetJMSServiceCallback = true;
            }
            if (registredMethods.contains("startService")) {
                startServiceCallback = true;
            }
            if (registredMethods.contains("stopService")) {
                stopServiceCallback = true;
            }
            if (registredMethods.contains("addManagementMsgListenerpku_as_services_message_JMSManagementListener")) {
                addManagementMsgListenerCallback = true;
            }
            if (registredMethods.contains("removeManagementMsgListenerpku_as_services_message_JMSManagementListener")) {
                removeManagementMsgListenerCallback = true;
            }
            if (registredMethods.contains("findDestinationNamejavax_jms_Destination")) {
                findDestinationNameCallback = true;
            }
        }
    }

    /**
     * Returns the manager stored by setComponentManager as this object's component instance.
     */
    public ComponentInstance getComponentInstance() {
        return componentManager;
    }

}
