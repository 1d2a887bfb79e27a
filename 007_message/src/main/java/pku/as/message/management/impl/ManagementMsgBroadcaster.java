package pku.as.message.management.impl;

import java.util.Iterator;
import java.util.Vector;

import javax.management.Notification;

import pku.as.services.message.JMSManagementListener;

/**
 * Queues notifications and delivers them to listeners on a single background thread, in the order
 * they were pushed.
 */
class ManagementMsgBroadcaster  {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so every broadcaster instance shares these listeners and the sender thread.
	 */
	private static Vector<JMSManagementListener> managementMsgListeners = new Vector<JMSManagementListener>(1);
	private static MessageSender sender;
	private static boolean shouldRunning = true;
	
	
	public ManagementMsgBroadcaster() {
		// One sender thread drains the shared queue, however many broadcasters are made.
		synchronized (MessageSender.class) {
			if (sender == null) {
				sender = new MessageSender();
				sender.start();
			}
		}
	}
	
	public void addListener(JMSManagementListener listener) {
		managementMsgListeners.add(listener);
	}

	public void removeListener(JMSManagementListener listener) {
		managementMsgListeners.remove(listener);
	}
	
	public void pushMessage(Notification not) {
		// Once stopBroadcasting has run, new notifications are dropped instead of queued.
		if(shouldRunning)
			sender.push(not);
	}
	
	public void stopBroadcasting() {
		shouldRunning = false;
		// Wakes the sender so its wait loop sees shouldRunning false and the thread ends.
		sender.stopRunning();
	}
	
	private static void invokeListeners(Notification not) {
		Iterator<JMSManagementListener> i = managementMsgListeners.iterator();
    
		while (i.hasNext()) {
			JMSManagementListener listener =  i.next();
			// Listeners run one after another on the sender thread. A runtime exception thrown by
			// one is printed, and the next listener gets the notification.
			try {
				listener.onMessage(not);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private static class MessageSender extends Thread {
		
		private static final long serialVersionUID = 1L;
		
		private static Vector<Notification> messageQueue = new Vector<Notification>(50);
		
		public MessageSender() {
		}
		
		public void push(Notification not) {
			messageQueue.add(not);
			synchronized (MessageSender.class) {
				MessageSender.class.notifyAll();
			}
		}
		
		public void stopRunning() {
			synchronized (MessageSender.class) {
				MessageSender.class.notifyAll();
			}
		}
		
		@Override
		public void run() {
			try {
				while(shouldRunning) {
					// check and wait under the same lock so a notify from push() cannot be missed
					synchronized (MessageSender.class) {
						while(shouldRunning && messageQueue.isEmpty()) {
							MessageSender.class.wait();
						}
					}
				
					// Drains the whole queue before waiting again, so notifications pushed during
					// delivery go out in this pass.
					while(!messageQueue.isEmpty()) {
						invokeListeners(messageQueue.remove(0));
					}
				}
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}
}
