/*
 * Holds one voice message slice: its session ID, sequence number, JID, body and data text. setData
 * appends rather than replaces, so repeated calls build up the data.
 */
package com.fenrimex.jst.xmpp;

/* VoiceMsgSlice 
 * 描述：VoiceMsgSlice   
 */ 
public class VoiceMsgSlice {

	public static final String TAG = "model.VoiceMsgSlice";
	private String Sid = "";
	private String data = "";
	private String body = "";
	private int seq = -1;
	private String jid = "";

	public VoiceMsgSlice() {
		super();
	}


	public String getSid() {
		return Sid;
	}

	public void setSid(String Sid) {
		this.Sid = Sid;
	}

	public String getData() {
		return data;
	}

	// 追加到已有数据之后
	public void setData(String data) {
		// Calling with "ab" and then "cd" leaves "abcd". This setter cannot clear the data, so
		// each message needs a fresh instance.
		this.data = this.data+data;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}
}
