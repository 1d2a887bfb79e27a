/*
 * Holds management data for one message: its ID, sent, received and expiry times, an object
 * reference, a transaction flag, a durable-subscription flag and a destination name. Each field
 * has a plain setter and getter, and toString prints only the fields that are set.
 */
package pku.as.message.jms.admin.impl;

import pku.as.services.message.ManagementDataType;

public class ManagementDataTypeImpl implements ManagementDataType {
	/**
	 * Unset fields keep their Java defaults of null, 0 and false. toString uses null and 0 to mean
	 * "not set".
	 */
	private String MSGID;

	private long MSGSentTime;

	private long MSGReceivedTime;

	private long MSGExpiredTime;

	private Object object;
	private boolean transactionInfo;
	private boolean subscriptionDurable;
	private String destination;

	public long getMSGSentTime() {
		return MSGSentTime;
	}

	public long getMSGReceivedTime() {

		return MSGReceivedTime;
	}

	public long getMSGExpiredTime() {
		return MSGExpiredTime;
	}

	public void setMSGSentTime(long sentTime) {
		MSGSentTime = sentTime;
	}

	public void setMSGExpiredTime(long expiredTime) {
		MSGExpiredTime = expiredTime;
	}

	public void setMSGReceivedTime(long receivedTime) {
		MSGReceivedTime = receivedTime;
	}

	/**
	 * Example: with only MSGID "m1" and sent time 5 set, the result is "ManagementData{message
	 * id:m1 MSGSentTime:5 }". A time of exactly 0 is skipped, and the two boolean flags are never
	 * printed.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer("ManagementData{");
		if (this.object != null) {
			s.append(" object: " + this.object);
		}
		if (this.destination != null) {
			s.append(" destination:" + this.destination);
		}
		if (this.MSGID != null) {
			s.append("message id:" + this.MSGID);
		}
		if (this.MSGSentTime != 0) {
			s.append(" MSGSentTime:" + this.MSGSentTime);
		}
		if (this.MSGReceivedTime != 0) {
			s.append(" MSGReceivedTime:" + this.MSGReceivedTime);
		}
		if (this.MSGExpiredTime != 0) {
			s.append(" MSGExpiredTime:" + this.MSGExpiredTime);
		}

		s.append(" }");
		return new String(s);

	}

	/**
	 * Returns the value stored by setObject.
	 */
	public Object getObjectRef() {
		return this.object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public boolean getTransactionInfo() {
		return this.transactionInfo;
	}

	public void setTransactionInfo(boolean transactionInfo) {
		this.transactionInfo = transactionInfo;
	}

	public boolean getSubscriptionDurable() {

		return this.subscriptionDurable;
	}

	public void setSubscriptionDurable(boolean subscriptionDurable) {
		this.subscriptionDurable = subscriptionDurable;
	}

	/**
	 * getProducerDestination and getConsumerOrigin both return the single destination field that
	 * setDestination writes.
	 */
	public String getProducerDestination() {
		return this.destination;
	}

	public String getConsumerOrigin() {
		return this.destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getMSGID() {
		return MSGID;
	}

	public void setMSGID(String msgid) {
		MSGID = msgid;
	}
}
