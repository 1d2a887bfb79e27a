/*
 * Management view of the message service: besides the ServiceMBean contract it registers and
 * removes JMX management event listeners, which MessageServices forwards to its shared JMXManager.
 */
package pku.as.message;

import pku.as.common.mbean.ServiceMBean;
import pku.as.services.message.JMSManagementListener;

public interface MessageServicesMBean extends ServiceMBean {

    /**
     * 添加一个监听JMX管理事件的监听器。
     * 
     * @param listener
     *            JMX事件监听器
     */
    public void addManagementMsgListener(JMSManagementListener listener);

    /**
     * 删除一个监听JMX管理事件的监听器。
     * 
     * @param listener
     *            JMX事件监听器
     */
    public void removeManagementMsgListener(JMSManagementListener listener);

}
