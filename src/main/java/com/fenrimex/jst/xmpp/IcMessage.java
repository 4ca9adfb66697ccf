/*
 * Holds one chat message: the peer JID, text body, file path, type, status and timing fields, all
 * set and read through plain accessors. encodeSlices reads the file named by path, so path must be
 * set before it is called. The message's direction is not stored; getDirection works it out from
 * msgType.
 */
package com.fenrimex.jst.xmpp;

import com.fenrimex.jst.utils.MyLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 描述：消息
 */
public class IcMessage {
	//消息状态
	public static final int MSG_STATUS_SENDED = 1;
	/**
	 * Values for status; a new message starts at 0, which matches neither of them.
	 */
	public static final int MSG_STATUS_ARRIVED = 2;
	//消息类型
	public static final int MSG_TYPE_CLIENT_TEXT = 0; //客户端文本消息
	public static final int MSG_TYPE_CLIENT_VOICE = 1; //客户端语音消息
	public static final int MSG_TYPE_SERVER_TEXT  = 3 ; //服务端文本消息
	public static final int MSG_TYPE_SERVER_VOICE = 4 ; //服务端语音消息
	public static final int MSG_TYPE_CMD  = 5 ; //命令消息
	//消息的流向
    public static final int MSG_DIRECTION_TO = 1; //消息往外发
    public static final int MSG_DIRECTION_FROM = 2 ; //消息从外进
	private MyLogger logger = MyLogger.getLogger("IcMessage");
	/**
	 * The -1 values and empty strings in these fields mark a value that has not been set yet.
	 */
	private int ID = -1 ;
	private String jid = "";
	private String body = "";
	private boolean isOffline = false ;
	private  String timeStamp = ""; 
	private String path  = ""; 
	private int msgType  = -1; 
	/**
	 * Filled by encodeSlices; it stays null until that method is first called, and each call
	 * replaces it.
	 */
	ArrayList<String> sliceList;
	private String cid = "";
	private int status = 0;
	private int duration = -1;

	public IcMessage() {
	}

	public IcMessage(int id,int type) {
		this.msgType = type;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	/**
	 * Returns the part of the JID before the first '@', so "user@host/res" gives "user". A JID
	 * with no '@' comes back whole, and an empty or null JID gives null after a warning.
	 */
	public String getUser() {
		if ("".equals(jid) || null==jid) {
			logger.w("getUser, jid:"+jid);
			return null ;
		}
		return jid.split("@")[0];
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public String  getPath() {
		return path;
	}

	public void setPath(String  path) {
		this.path = path;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * Reads the file at path in 1024-byte blocks and returns one Base64 string per block, in file
	 * order. Each call replaces sliceList. If the file is missing or a read fails, the slices
	 * collected so far are returned, possibly none, but never null.
	 */
	public ArrayList<String> encodeSlices() {
		sliceList = new ArrayList<String>();
		int byteread = 0; // 读取的字节数
		InputStream in = null;
		try {
			byte[] buffer = new byte[1024];
			in = new FileInputStream(path);
			while ((byteread = in.read(buffer)) != -1) {
				logger.i("encodeSlices read count = " + byteread);
				BASE64Encoder encode = new BASE64Encoder();
				// Copies only the bytes actually read. A 2500-byte file yields blocks of 1024,
				// 1024 and 452 bytes, and so three strings.
				sliceList.add(encode.encode(Arrays.copyOf(buffer, byteread)));
				buffer = new byte[1024];
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			// Closes the stream on every path, including after a failed read; an error while
			// closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return sliceList;

	}



	@Override
	public String toString() {
		// timeStamp, duration and the slices are left out of this text.
		return "Message [ID=" + ID + ", jid=" + jid + ", body=" + body
				+ ", isOffline=" + isOffline + ", path=" + path + ", msgType="
				+ msgType + ", cid=" + cid + ", status=" + status +  "]";
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int dur) {
		duration = dur;
	}

	//消息的流向
	public int getDirection() {
		// Client types 0 and 1 count as outgoing. Every other value counts as incoming, including
		// the server types, commands and the unset -1.
		if (msgType == MSG_TYPE_CLIENT_TEXT || msgType == MSG_TYPE_CLIENT_VOICE) {
			return MSG_DIRECTION_TO;
		} else {
			return MSG_DIRECTION_FROM;
		}
	}
}
