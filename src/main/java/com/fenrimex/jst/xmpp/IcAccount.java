/*
 * Plain mutable holder for a user name and password; nothing here checks, trims or clears either
 * value.
 */
package com.fenrimex.jst.xmpp;

/**
 * 聊天登录帐号(SASL PLAIN用户名与密码)
 */
public class IcAccount {

	private String user;

	private String pass;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}
}
