/*
 * Mutable roster entry holding a JID, display name, subscription, type, group, status and
 * priority. Only jid, name, subscription and type can be read back; group, status and priority are
 * set here but have no getters.
 */
package com.fenrimex.jst.xmpp;

/**
 * 花名册(roster)中的联系人及其在线状态
 */
public class IcContact {

	private String jid;

	private String name;

	private String subscription;

	/**
	 * 1：当前关注的被保人
	 */
	private int type;

	private String groupName;

	private String status;

	/**
	 * Stored as given; no range is enforced.
	 */
	private int priority;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubscription() {
		return subscription;
	}

	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
