package com.fenrimex.jst.face;

/**
 * One customer found by SelectCustomersActivity: name, customer id, ffid (the id push messages
 * are kept under), and the policy number and flag of the search reply.
 */
public class UserInfo {

	private String custName;
	private String custId;
	private String ffid;
	private String policyno;
	private String flag;

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getFfid() {
		return ffid;
	}

	public void setFfid(String ffid) {
		this.ffid = ffid;
	}

	public void setPolicyno(String policyno) {
		this.policyno = policyno;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
