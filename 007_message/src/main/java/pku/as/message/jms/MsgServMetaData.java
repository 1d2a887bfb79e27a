package pku.as.message.jms;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.Topic;

/**
 * The destinations of a JMS service, keyed by the names they are bound under, as
 * JMSServiceMBean.getMetaData returns them.
 */
public class MsgServMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	public Hashtable<String, Queue> queues;

	public Hashtable<String, Topic> topics;
}
