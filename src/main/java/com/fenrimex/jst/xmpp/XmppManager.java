/*
 * Runs an XMPP client session over a shared ClientSocket through two Android Handlers.
 * xmppReceiver gets raw socket text, wraps it into a parseable document and feeds it to
 * XmppSaxParser, which is given xmppSender. xmppSender builds each outgoing stanza for the login
 * sequence (stream header, SASL PLAIN auth, bind, session, roster, presence), subscriptions,
 * registration and keepalives, and writes it to the socket. Received chat messages queued in
 * imSMsgList are decoded, voice files downloaded, saved to the database and passed to the listener
 * and the UI handler. The stanza id counter, heartbeatId, loginSuc and contactList are shared
 * across these paths, and setUiHandler must run before any path that touches mContext or handler.
 */
package com.fenrimex.jst.xmpp;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.utils.MyLogger;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestCallBack;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/*
 * 处理全部xmpp操作
 * */
public class XmppManager {

	private static MyLogger logger = MyLogger.getLogger("protocol.XmppManager");

	private Context mContext;

	private ClientSocket cs;
	private XmppSaxParser xsp;
	/**
	 * Used as the "to" of the restarted stream and of each ping; while it is empty getHeaderEx
	 * returns null.
	 */
	public String realm = "";
	/**
	 * Used as the sender address in chat, voice and ping stanzas; getUser takes the part before
	 * the first '@'.
	 */
	public String fullJid = "";
	public String halfJid = "";
	private boolean loginSuc = false;
	/**
	 * Stanza id shaped "prefix-counter", for example "aB3xZ-4"; only updateId changes it, so
	 * readers must copy it right after the builder that advanced it.
	 */
	private String currentID = "";
	private IcAccount account = null;
	/**
	 * Holds the id of the last registration set request, copied right after setRegister advances
	 * the id.
	 */
	public String registerId = "";
	/**
	 * When true, stream features start registration instead of authentication; the
	 * registration-success case sets it back to false.
	 */
	public boolean isRegister = false;
	/**
	 * Holds the id of the last roster add request, copied right after setRoster advances the id.
	 */
	public String addRosterId = "";
	public boolean isSubscribed = false;
	public String underGuardian = "";
	private String myPhoneNum = "";
	// 当前关注被保人信息
	public IcContact ugContact = null;
	/**
	 * Empty means no ping is outstanding; getHeartbeat and XMPP_HEARTBEAT_CHECK both treat a
	 * non-empty value as an unanswered ping and force a reconnect.
	 */
	public String heartbeatId = "";
	// 监听从xmpp返回到UI的回调函数
	private XMPPListener xmppListener;
	private ArrayList<XMPPListener> listenerContainer = new ArrayList<XMPPListener>();
	// UI端的handler，用于通知UI
	private Handler handler;
	// 当前解析的聊天消息
	private HashMap<String, Object> message;
	// 静态单例
	private static XmppManager xm = null;
	// XMPP是否连接上
	public static boolean isXmppConnected = false;
	// 冲突标志位
	public boolean isConflict = false;

	public String getMyPhoneNum() {
		return myPhoneNum;
	}

	public void setMyPhoneNum(final String myPhoneNum) {
		this.myPhoneNum = myPhoneNum;
	}

	public IcAccount getAccount() {
		return account;
	}

	public void setAccount(final IcAccount account) {
		this.account = account;
	}

	public boolean isLoginSuc() {
		return loginSuc;
	}

	/**
	 * Built on the first call; after release() sets xm to null, the next call builds a new manager
	 * with empty lists and a fresh id prefix.
	 */
	public static XmppManager getInstance() {
		if (xm == null)
			xm = new XmppManager();
		return xm;
	}

	public void setXMPPListener(final XMPPListener listener) {
		this.xmppListener = listener;
	}

	public XMPPListener getXMPPListener() {
		return this.xmppListener;
	}

	/**
	 * The context is used for the device id and database writes, the handler for every UI
	 * notification; both must be set before login starts.
	 */
	public void setUiHandler(final Context context, final Handler handler) {
		this.mContext = context;
		this.handler = handler;
	}

	/**
	 * Text messages get the id that getTextMsg just produced as their cid. Voice messages are
	 * encoded only when the body is empty, and getData sets the cid itself. Any other type, or a
	 * voice message with a body, leaves the string empty, and that empty string is still passed to
	 * sendMsg.
	 */
	public void sendMessage(final IcMessage im) {

		String message = "";
		if (im.getMsgType() == IcMessage.MSG_TYPE_CLIENT_TEXT) {
			message = getTextMsg(im);
			// 发送信息的时候设定当前id为消息id
			im.setCid(this.currentID);
		} else if (im.getMsgType() == IcMessage.MSG_TYPE_CLIENT_VOICE) {
			// 只有body为空的时候才是需要发送的数据
			if (im.getBody().equals("")) {
				final ArrayList<String> list = im.encodeSlices();
				message = getData(im, list);
			}
		}
		getCs().sendMsg(message);

	}

	// SASL PLAIN 认证应答
	public String getAuthResponse(final IcAccount ac) {

		if (null != ac) {
			// Two copies of the user, one password and two NUL separators.
			final int length = ac.getUser().length() * 2 + ac.getPass().length()
					+ 2;
			final char[] resp = new char[length];

			final char[] user = ac.getUser().toCharArray();
			final char[] pass = ac.getPass().toCharArray();

			for (int i = 0; i < ac.getUser().length(); i++) {
				resp[i] = user[i];
			}
			resp[ac.getUser().length()] = '\0';
			for (int i = 0; i < ac.getUser().length(); i++) {
				resp[ac.getUser().length() + 1 + i] = user[i];
			}
			resp[ac.getUser().length() * 2 + 1] = '\0';
			for (int i = 0; i < ac.getPass().length(); i++) {
				resp[ac.getUser().length() * 2 + 2 + i] = pass[i];
			}

			// new String(resp) keeps the embedded NUL characters, so the separators survive into
			// the encoded bytes.
			final String response = Base64.encodeBytes(new String(resp)
					.getBytes());
			final String xml = "<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">"
					+ response + "</response>";
			return xml;
		} else
			return null;

	}

	// 加好友
	protected String setRoster(final String user) {
		String xml = null;
		xml = "<iq id=\"" + updateId()
				+ "\" type=\"set\"><query xmlns=\"jabber:iq:roster\">"
				+ "<item jid=\"" + user + "@im.example"
				+ "\"><group/></item></query></iq>";
		addRosterId = currentID;
		return xml;
	}

	// 订阅态操作
	protected String subscribe(final String user, final int type) {
		String subType = "";
		switch (type) {
		case XMPP_SUBSCRIBE:
			subType = "subscribe";
			break;
		case XMPP_UNSUBSCRIBE:
			subType = "unsubscribe";
			break;
		case XMPP_SUBSCRIBED:
			subType = "subscribed";
			break;
		default:
			break;
		}

		String xml = null;
		xml = "<presence id=\"" + updateId() + "\" to=\"" + user + "@im.example"
				+ "\" type=\"" + subType + "\"/>";

		return xml;
	}

	/**
	 * Needs account to be set through setAccount first; the user name and password are placed into
	 * the query as they are.
	 */
	protected String setRegister() {
		String xml = null;
		xml = "<iq type='set' id='" + updateId()
				+ "'><query xmlns='jabber:iq:register'>" + "<username>"
				+ account.getUser() + "</username>" + "<password>"
				+ account.getPass() + "</password><email></email></query></iq>";
		registerId = currentID;
		return xml;
	}

	// 设置好友别名
	private String setAlias(final IcContact contact) {
		String xml = null;
		xml = "<iq id=\"" + updateId() + "\" type=\"set\"><query xmlns=\"jabber:iq:roster\">"
				+ "<item jid=\"" + contact.getJid() + "\" name=\"" + contact.getName()
				+ "\" subscription=\"" + contact.getSubscription() + "\">";
		xml = xml + "<group/></item></query></iq>";
		return xml;
	}

	private String getRegister() {
		String xml = null;
		xml = "<iq type='get' id='"
				+ updateId()
				+ "'><query xmlns='jabber:iq:register'/></iq>";
		return xml;
	}

	private String getRoster() {
		String xml = null;
		xml = "<iq id=\"" + updateId()
				+ "\" type=\"get\"><query xmlns=\"jabber:iq:roster\">"
				+ "</query></iq>";

		return xml;
	}

	/**
	 * XMPP_HEADEREX passes this result straight to sendMsg, so realm has to be set before login
	 * reaches that step.
	 */
	public String getHeaderEx() {
		logger.i("this.realm = " + this.realm);
		if (!"".equals(this.realm)) {
			final String xml = "<stream:stream to=\"" + this.realm
					+ "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
			return xml;
		} else
			return null;
	}

	/**
	 * Reads the device id through mContext, so setUiHandler must have run; the same id is compared
	 * in the conflict case below.
	 */
	public String getBind() {
		final TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 获取设备的唯一标识，deviceId
		final String deviceId = telephonyManager.getDeviceId();

		String xml = null;
		xml = "<iq id=\"" + updateId() + "\" type=\"set\"><bind "
				+ "xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\" device-id=\""
				+ deviceId + "\"><resource>" + XMPP_RES
				+ "</resource></bind></iq>";

		return xml;
	}

	/**
	 * With no ping outstanding, takes a fresh id as heartbeatId and builds an XMPP ping to realm.
	 * If the previous ping still holds an id, the link is treated as dead: state is reset,
	 * doXmppReconnect runs, and the sentinel "error" tells the XMPP_HEARTBEAT case to neither send
	 * nor reschedule.
	 */
	public String getHeartbeat() {
		String s;
		if ("".equals(heartbeatId) && (xm != null)) {
			heartbeatId = updateId();
			s = "<iq from=\"" + xm.fullJid + "\" to=\"" + realm + "\" id=\""
					+ heartbeatId + "\" type=\"get\">"
					+ "<ping xmlns=\"urn:xmpp:ping\"/></iq>";
		} else {
			loginSuc = false;
			heartbeatId = "";
			doXmppReconnect();
			s = "error";
		}
		return s;
	}

	/**
	 * Picks each character uniformly from the 62 letters and digits; a length of 0 returns an
	 * empty string.
	 */
	public String getRandomString(final int length) {
		final StringBuffer buffer = new StringBuffer(
				"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
		final StringBuffer sb = new StringBuffer();
		final Random r = new Random();
		final int range = buffer.length();
		for (int i = 0; i < length; i++) {
			sb.append(buffer.charAt(r.nextInt(range)));
		}
		return sb.toString();
	}

	/**
	 * The first call creates a prefix of 5 random characters and counter 0, for example "aB3xZ-0".
	 * Each later call splits on '-' and adds one, giving "aB3xZ-1". The alphabet has no '-', so
	 * index 1 is always the counter, and the prefix stays for the life of the instance.
	 */
	public String updateId() {
		if ("".equals(xm.currentID)) {
			currentID = getRandomString(5) + "-" + Integer.toString(0);
		} else {
			final String[] strArray = currentID.split("-");
			int count = Integer.parseInt(strArray[1]);
			count++;
			currentID = strArray[0] + "-" + Integer.toString(count);
		}
		logger.i("updateId = " + currentID);
		return currentID;
	}

	private String getSession() {
		String xml = null;
		xml = "<iq id=\"" + updateId()
				+ "\" type=\"set\"><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>";
		return xml;
	}

	/**
	 * The caller passes the priority; the presence itself always carries the status text "online".
	 */
	private String getPresence(final int priority) {
		String xml = null;
		xml = "<presence id=\"" + updateId() + "\"><status>online</status><priority>"
				+ priority + "</priority></presence>";
		return xml;
	}

	/**
	 * The body is escaped with TextUtils.htmlEncode so that characters such as <, & and quotes
	 * cannot break the stanza.
	 */
	private String getTextMsg(final IcMessage im) {
		String xml = null;

		xml = "<message id=\"" + updateId() + "\" to=\"" + im.getJid()
				+ "\" from=\"" + fullJid + "\" type=\"chat\"><body>"
				+ TextUtils.htmlEncode(im.getBody())
				+ "</body><thread/><x xmlns=\"jabber:x:event\"><offline/><composing/></x></message>";
		return xml;
	}

	/**
	 * Sends the voice clip as in-band bytestream stanzas. Each slice becomes one data iq with seq
	 * 0, 1, 2… under a shared 16-character sid, followed by a close iq that carries the duration.
	 * All of it is concatenated and written in one sendMsg. For three slices updateId advances
	 * four times. An empty list produces only the close stanza.
	 */
	private String getData(final IcMessage im, final ArrayList<String> list) {

		logger.d("getData xm.fullJid is:" + xm.fullJid);
		String xml = "";
		String tmpXml = null;
		int seq = 0;
		// 使用sid标注一段语音
		final String sid = getRandomString(16);
		// 将sid设定为cid
		im.setCid(sid);
		for (final String str : list) {
			tmpXml = "<iq id=\"" + updateId() + "\" from=\"" + xm.fullJid + "\" to=\""
					+ im.getJid() + "\" " + "type=\"set\"><data from=\""
					+ xm.fullJid
					+ "\" xmlns=\"http://jabber.org/protocol/ibb\" seq=\""
					+ seq + "\" sid=\"" + sid + "\">" + str + "</data></iq>";
			xml = xml + tmpXml;
			seq++;
		}
		tmpXml = "<iq id=\"" + updateId() + "\" to=\"" + im.getJid() + "\" "
				+ "type=\"set\"><close xmlns=\"http://jabber.org/protocol/ibb\" sid=\""
				+ sid + "\" from=\"" + xm.fullJid + "\" duration=\""
				+ im.getDuration() + "\" /></iq>";
		xml = xml + tmpXml;
		return xml;
	}

	// 判断下载路径是否位于录音目录内
	private static boolean isInRecordPath(final String pathName) {
		final String rawBase = String.valueOf(AppConstants.FILE_RECORD_PATH);
		try {
			final String base = new File(rawBase).getCanonicalPath();
			final String target = new File(pathName).getCanonicalPath();
			if (rawBase.length() == 0 || rawBase.endsWith("/")
					|| rawBase.endsWith(File.separator)) {
				return target.startsWith(base.endsWith(File.separator) ? base
						: base + File.separator);
			}
			return target.startsWith(base);
		} catch (final IOException e) {
			return false;
		}
	}

	// 获取当前关注的被保人 IcContact
	public IcContact getUGContact() {
		IcContact c = null;
		for (final IcContact ic : contactList) {
			if (ic.getType() == 1) {
				c = ic;
				break;
			}
		}
		return c;
	}

	// 获取当前用户名
	public String getUser() {
		if (!"".equals(this.fullJid)) {
			return this.fullJid.split("@")[0];
		} else
			return null;
	}

	// 连接意外断开
	public void doXmppReconnect() {
		logger.i("doReconnect  --！");
		if (cs != null) {
			cs.close();
		}
		cs = null;
		loginSuc = false;
		isXmppConnected = false;
		contactList.clear();

		xmppSender.removeMessages(XMPP_HEARTBEAT_EX);
		xmppSender.removeMessages(XMPP_HEARTBEAT);
		xmppSender.removeMessages(XMPP_HEARTBEAT_CHECK);
		if( !isConflict){
			handler.sendEmptyMessage(XMPP_UI_RECONNECT);
		}
	}

	// 通知UI执行重连
	public void doReconnect() {
		handler.sendEmptyMessage(XMPP_UI_DORECONNECT);
	}

	// 连接断开后重连
	public void doReconnect(final Handler h) {
		logger.i("连接已断开， Reconnect  --！");
		if (cs != null) {
			cs.close();
		}
		cs = null;
		loginSuc = false;
		contactList.clear();

		xmppSender.removeMessages(XMPP_HEARTBEAT_EX);
		xmppSender.removeMessages(XMPP_HEARTBEAT);
		xmppSender.removeMessages(XMPP_HEARTBEAT_CHECK);
		reconnectHandler = h;
		reconnectHandler.sendEmptyMessageDelayed(1, 20000);
		handler.sendEmptyMessage(XMPP_UI_RECONNECT);
	}

	private Handler reconnectHandler = null;

	/*
	 * xmpp登录过程标志 无状态,1连接中,2连接,3连接断开
	 */
	public static final int XMPP_STATUS_NULL = 0;
	public static final int XMPP_STATUS_CONNECTING = 1;
	public static final int XMPP_STATUS_CONNECTED = 2;
	public static final int XMPP_STATUS_DISCONNECTED = 3;
	/**
	 * Only stored and returned; no code here reads it.
	 */
	private int xmppStatus = 0;

	public int getXmppStatus() {
		return xmppStatus;
	}

	public void setXmppStatus(final int xmppStatus) {
		this.xmppStatus = xmppStatus;
	}

	/**
	 * Lazily gets the ClientSocket singleton and routes its events to xmppReceiver. Each teardown
	 * sets cs to null, so the next call wires the handler again.
	 */
	public ClientSocket getCs() {
		if (cs == null) {
			cs = ClientSocket.getInstance();
			cs.setHandler(xmppReceiver);
		}
		return cs;
	}

	/**
	 * Clears the singleton so the next getInstance builds a new manager; loginSuc and the lists of
	 * this instance are left as they are.
	 */
	public void release() {
		if (cs != null) {
			cs.close();
		}
		cs = null;
		xm = null;
		xmppSender.removeMessages(XMPP_HEARTBEAT_EX);
		xmppSender.removeMessages(XMPP_HEARTBEAT);
		xmppSender.removeMessages(XMPP_HEARTBEAT_CHECK);
	}

	/**
	 * The same teardown as doXmppReconnect, but no UI message is sent and the global status is set
	 * to offline.
	 */
	public void stop() {
		logger.i("XMPP stop  --！");
		if (cs != null) {
			cs.close();
		}
		cs = null;
		loginSuc = false;
		isXmppConnected = false;
		contactList.clear();
		xmppSender.removeMessages(XMPP_HEARTBEAT_EX);
		xmppSender.removeMessages(XMPP_HEARTBEAT);
		xmppSender.removeMessages(XMPP_HEARTBEAT_CHECK);
		AppConstants.XMPP_STATUS = XMPP_UI_STATUS_OFFLINE;
	}

	/**
	 * Field initializers run before this body, so both Handlers already exist when getCs attaches
	 * xmppReceiver. Because each Handler is created with no looper argument, the first getInstance
	 * call must happen on a thread that has a Looper.
	 */
	private XmppManager() {
		// 优先获取实例
		getCs();

		xsp = new XmppSaxParser();
		xsp.setHandler(xmppSender);

		// 加入的用户列表，以及群列表
		contactList = new ArrayList<IcContact>();
		// 待发送消息列表
		imSMsgList = new ArrayList<IcMessage>();
		imCMDList = new ArrayList<IcMessage>();
		ugContactList = new ArrayList<IcContact>();
	}

	public static final String XMPP_RES = "Android";

	// 待接收session
	public static final int XMPP_HEADER = 0;
	// 待接收XMPP_AUTH
	public static final int XMPP_AUTH = 1;
	// 待接收Auth结果回复
	public static final int XMPP_RESPONSE = 2;
	// 待接收XMPP_BIND
	public static final int XMPP_BIND = 3;
	// 待接收XMPP_SESSION
	public static final int XMPP_SESSION = 4;
	// 待接收XMPP_ROSTER
	public static final int XMPP_ROSTER = 5;
	// 待接收XMPP_PRESENSE,上线状态发送
	public static final int XMPP_PRESENSE = 6;
	// 待接收XMPP_DATA
	public static final int XMPP_DATA = 7;
	// 待接收XMPP_ERROR
	public static final int XMPP_ERROR = 8;
	// 待接收XMPP_SESSION,stream:stream
	public static final int XMPP_HEADEREX = 9;
	// 待接收心跳回应标志
	public static final int XMPP_HEARTBEAT = 10;
	// 空白保活
	public static final int XMPP_HEARTBEAT_EX = 35;
	// 待接收SUBSCRIBE，begin
	public static final int XMPP_SUBSCRIBE = 22;
	// 待接收UNSUBSCRIBE，begin
	public static final int XMPP_UNSUBSCRIBE = 25;
	// 待接收SUBSCRIBE，agree
	public static final int XMPP_SUBSCRIBED = 24;
	public static final int XMPP_SET_ROSTER = 26;
	public static final int XMPP_SET_ALIAS = 28;
	public static final int XMPP_REGISTER_GET = 18;
	public static final int XMPP_REGISTER_SET = 19;
	// 待接收CHAT_CHAT 一次性
	public static final int XMPP_CHAT = 15;
	public static final int XMPP_VOICE_MSG = 16;
	public static final int XMPP_SMS_REGISTER = 31;
	// 待接收登录失败
	public static final int XMPP_AUTH_FAILURE = 14;
	// 心跳连接检查
	public static final int XMPP_HEARTBEAT_CHECK = 34;
	// 全局handler处理消息队列，解析接收消息
	public Handler xmppReceiver = new Handler() {
		@Override
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case XMPP_HEADER:
				final String message = (String) msg.obj;
				if (message.length() > Constants.MAX_LOG_LENGTH) {
					// 分段打印过长的消息
					for (int i = 0; (i * Constants.MAX_LOG_LENGTH) < message.length(); i++) {
						final int position1 = (i + 1) * Constants.MAX_LOG_LENGTH;
						final int position2 = message.length();
						final int end = position1 > position2 ? position2
								: position1;
						logger.d("received msg " + i + ": "
								+ message.substring(i * Constants.MAX_LOG_LENGTH, end));
					}

				} else {
					logger.d("received : " + message);
				}

				// Features arrive both before auth and after the stream restart. loginSuc is set
				// in XMPP_HEADEREX, so only the first arrival triggers registration or
				// authentication.
				if (message.startsWith("<stream:features>")) {

					if (!xm.isLoginSuc()) {
						if (getInstance().isRegister) {
							xmppSender.sendEmptyMessage(XMPP_REGISTER_GET);
						} else {
							xmppSender.sendEmptyMessage(XMPP_AUTH);
						}
					}
				} else if (message
						.startsWith("<?xml version='1.0' encoding='UTF-8'?>")) {
					String xml = "";
					xml = message + "</stream:stream>";
					final ByteArrayInputStream is = new ByteArrayInputStream(
							xml.getBytes());
					xsp.parser(is);
				} else {
					// Other input may hold several sibling stanzas, so they are wrapped in one
					// root element to parse as one document; getBytes uses the platform default
					// charset.
					String xml = "";
					xml = "<Ichat>" + message + "</Ichat>";
					final ByteArrayInputStream is = new ByteArrayInputStream(
							xml.getBytes());
					xsp.parser(is);
				}

				break;

			case 1:
				logger.i("socket error --!");
				doXmppReconnect();
				break;
			case 2:
				handler.sendEmptyMessage(XMPP_UI_CONNECTE_FAIL);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * contactList is cleared on every teardown; imCMDList is a queue that XMPP_UI_CMD consumes
	 * from the head.
	 */
	public ArrayList<IcContact> contactList;
	public ArrayList<IcMessage> imSMsgList;
	public ArrayList<IcMessage> imCMDList;
	public ArrayList<IcContact> ugContactList;

	/*
	 * UI类别
	 */
	public static final int XMPP_UI_AUTH_FAIL = 21;
	public static final int XMPP_UI_PRESENCE = 11;
	public static final int XMPP_UI_CHAT = 12;
	public static final int XMPP_UI_VOICE_MSG = 13;
	public static final int XMPP_UI_ROSTER = 17;
	public static final int XMPP_UI_REGISTER_SUC = 20;
	public static final int XMPP_UI_SUBSCRIBE = 23;
	public static final int XMPP_UI_UNSUBSCRIBE = 29;
	// 待发送CMD，一次性
	public static final int XMPP_UI_CMD = 27;
	public static final int XMPP_UI_RECONNECT = 30;
	public static final int XMPP_UI_DORECONNECT = 32;
	public static final int XMPP_UI_RECONNECTED = 33;
	public static final int XMPP_UI_CONNECTE_FAIL = 36;
	public static final int XMPP_UI_TIMEOUT = 37;
	// 用户冲突
	public static final int XMPP_UI_CONFLICT = 38;

	/*
	 * UI状态
	 */
	public static final int XMPP_UI_STATUS_AUTHFAIL = 1;
	public static final int XMPP_UI_STATUS_RECONNECT = 2;
	public static final int XMPP_UI_STATUS_NET_ERROR = 3;
	public static final int XMPP_UI_STATUS_CONNECTING = 5;
	public static final int XMPP_UI_STATUS_CONNECTED = 6;
	public static final int XMPP_UI_STATUS_CONNECTE_FAIL = 7;
	public static final int XMPP_UI_STATUS_CONNECTE_TIMEOUT = 8;
	public static final int XMPP_UI_STATUS_CONFLICT = 9;
	public static final int XMPP_UI_STATUS_OFFLINE = 10;

	// 负责处理所有发送请求及解析结果
	public Handler xmppSender = new Handler() {
		// Set from each roster add request; nothing in this handler reads it back.
		private String curSubscribeUser = "";

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// Opens the stream to a fixed host and arms a 60-second XMPP_UI_TIMEOUT on the UI
			// handler.
			case XMPP_HEADER:
				String xml = null;
				xml = "<stream:stream to=\"xmpp.example\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
				getCs().sendMsg(xml);
				// 连接超时时1分钟
				handler.sendEmptyMessageDelayed(XMPP_UI_TIMEOUT, 60000);

				break;
			// The auth element carries no initial response, so the credentials go in a separate
			// response sent in the XMPP_RESPONSE step.
			case XMPP_AUTH:
				final String auth = "<auth mechanism=\"PLAIN\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"></auth>";
				getCs().sendMsg(auth);
				break;
			case XMPP_RESPONSE:
				final String response = getAuthResponse(account);
				if (!TextUtils.isEmpty(response)) {
					getCs().sendMsg(response);
				}
				break;
			case XMPP_AUTH_FAILURE:
				logger.i("Auth Fail --!");
				break;
			// loginSuc is set before the stream restart so that the features which follow do not
			// start authentication again.
			case XMPP_HEADEREX:
				logger.i("XMPP login");
				// 已经登录成功
				loginSuc = true;
				getCs().sendMsg(getHeaderEx());
				break;
			case XMPP_BIND:
				xml = getBind();
				getCs().sendMsg(xml);
				break;
			case XMPP_SESSION:
				xml = getSession();
				getCs().sendMsg(xml);

				// The roster request follows the session request 500 ms later instead of waiting
				// for its reply.
				this.sendEmptyMessageDelayed(XMPP_ROSTER, 500);
				break;
			case XMPP_ROSTER:
				xml = getRoster();
				getCs().sendMsg(xml);
				break;
			// Last step of login. A pending reconnect gets its 20 s timeout removed and a 0
			// posted. Then the keepalives start: a whitespace ping at 20 s and then every 120 s,
			// and an XMPP ping at 60 s and then every 120 s.
			case XMPP_PRESENSE:
				final String pre = getPresence(1);
				getCs().sendMsg(pre);

				if (reconnectHandler != null) {
					reconnectHandler.removeMessages(1);
					reconnectHandler.sendEmptyMessage(0);

					// The reconnect handler travels to the UI as the message object and is then
					// cleared, so the next ordinary login sends a plain roster notice.
					final Message m = Message.obtain(handler, XMPP_UI_ROSTER,
							reconnectHandler);
					m.sendToTarget();
					reconnectHandler = null;
				} else {
					handler.sendEmptyMessage(XMPP_UI_ROSTER);
				}

				// 开始心跳
				logger.i("Heartbeat begain --!");
				this.sendEmptyMessageDelayed(XMPP_HEARTBEAT, 60000);
				this.sendEmptyMessageDelayed(XMPP_HEARTBEAT_EX, 20000);
				break;
			case XMPP_SET_ROSTER:
				curSubscribeUser = (String) msg.obj;
				getCs().sendMsg(setRoster(curSubscribeUser));
				break;

			case XMPP_UI_VOICE_MSG:
				handler.sendEmptyMessage(XMPP_UI_VOICE_MSG);
				break;
			// Strips the first and last character of each body before JSON decoding, so every body
			// needs at least two characters. One HttpUtils serves all downloads of this pass, and
			// entries that fail to decode are skipped.
			case XMPP_UI_CHAT:

				final HttpUtils http = new HttpUtils();

				for (final IcMessage im : imSMsgList) {
					logger.i(im.toString());
					final String messageBody = im.getBody();
					final String json = messageBody.substring(1,
							messageBody.length() - 1);
					message = (HashMap<String, Object>) JsParser.decode(json);
					if (message == null) {
						continue;
					}
					message.put("msgType", 0);
					if ("TBWARN".equals(message.get("linkIDs"))) {
						AppConstants.cus_TBWARN = true;
					}

					// Voice messages are saved only after their download ends; if external storage
					// is not mounted, the message is neither saved nor announced.
					if ("1".equals(message.get("messageType"))) {
						boolean state = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
						if (state) {
							final String pathName = AppConstants.FILE_RECORD_PATH + message.get("fileName");
							logger.d("获取到消息----->" + pathName);
							if (!isInRecordPath(pathName)) {
								logger.e("文件路径不在录音目录内----->" + pathName);
								continue;
							}
							// 下载完成前 message 可能被后续消息覆盖，回调中使用本条消息
							final HashMap<String, Object> voiceMessage = message;
							http.download((String) message.get("messageTxt"), pathName,
									false,
									false, new RequestCallBack<File>() {
										@Override
										public void onStart() {

										}

										@Override
										public void onLoading(final long total,
												final long current) {

										}

										@Override
										public void onSuccess(final File result) {

											// A null result, passed from onFailure, leaves
											// filePath unset.
											if (result != null) {
												voiceMessage.put("filePath", pathName);
											}
											// 更新数据库
											DBUtils.getInstance(mContext)
													.saveHistroy(voiceMessage, com.fenrimex.jst.utils.Utils.getOprId(mContext));
											DBUtils.getInstance(mContext)
													.saveOrupdateConversation(voiceMessage, com.fenrimex.jst.utils.Utils.getOprId(mContext));

											if (XmppManager.this.xmppListener != null) {

												XmppManager.this.xmppListener.receiveMessage(voiceMessage);
											}
											handler.sendEmptyMessage(XMPP_UI_CHAT);
										}

										@Override
										public void onFailure(
												final HttpException error,
												final String msg) {
											// 下载失败也入库并通知，只是没有本地语音文件
											onSuccess(null);
										}
									});
						}
					} else {
						// Non-voice messages are saved and announced at once.
						DBUtils.getInstance(mContext).saveHistroy(message, com.fenrimex.jst.utils.Utils.getOprId(mContext));
						DBUtils.getInstance(mContext).saveOrupdateConversation(message, com.fenrimex.jst.utils.Utils.getOprId(mContext));
						if (XmppManager.this.xmppListener != null) {
							XmppManager.this.xmppListener
									.receiveMessage(message);
						}
						handler.sendEmptyMessage(XMPP_UI_CHAT);
					}
				}
				break;

			// Takes the head of the command queue, so each XMPP_UI_CMD must match exactly one
			// queued entry; an empty queue makes get(0) throw.
			case XMPP_UI_CMD:
				final IcMessage cm = XmppManager.this.imCMDList.get(0);
				final Message msgCmd = Message.obtain(handler, XMPP_UI_CMD, cm);
				msgCmd.sendToTarget();
				XmppManager.this.imCMDList.remove(0);
				break;
			// Ends the whole app process, not just the connection.
			case XMPP_ERROR:
				logger.i("XMPP Exit!");
				Process.killProcess(Process.myPid());
				break;
			// The ping goes out first. The check and the next ping are then both queued 120 s
			// later, the check first. For example, with a ping at 60 s, the check at 180 s
			// reconnects if heartbeatId was not cleared by a reply in between.
			case XMPP_HEARTBEAT:
				String heartStr = getHeartbeat();
				if (!"error".equals(heartStr)) {
					getCs().sendMsg(heartStr);
					// 先检查上一次心跳的回应，再发下一次心跳
					this.sendEmptyMessageDelayed(XMPP_HEARTBEAT_CHECK, 120000);
					this.sendEmptyMessageDelayed(XMPP_HEARTBEAT, 120000);
				}
				break;
			case XMPP_HEARTBEAT_CHECK:
				// A released manager is also treated as a failed heartbeat.
				if (!"".equals(heartbeatId) || (xm == null)) {
					loginSuc = false;
					heartbeatId = "";
					xmppSender.removeMessages(XMPP_HEARTBEAT);
					xmppSender.removeMessages(XMPP_HEARTBEAT_CHECK);
					logger.d("XMPP_HEARTBEAT_CHECK----->");
					doXmppReconnect();
				}
				break;
			// A single space keeps the socket active without adding a stanza.
			case XMPP_HEARTBEAT_EX:
				getCs().sendMsg(" ");
				this.sendEmptyMessageDelayed(XMPP_HEARTBEAT_EX, 120000);
				break;
			case XMPP_UI_PRESENCE:
				logger.i("presence changed!");
				handler.sendEmptyMessage(XMPP_UI_PRESENCE);
				break;
			case XMPP_SUBSCRIBE:
				logger.i("Subscribe-to-! user = " + (String) msg.obj);
				// 发送订阅请求
				getCs().sendMsg(subscribe((String) msg.obj, XMPP_SUBSCRIBE));
				break;
			// Grants the peer's request, then queues this side's own subscribe request to the same
			// user.
			case XMPP_SUBSCRIBED:
				logger.i("Subscribe-agree-! user = " + (String) msg.obj);
				// 同意对方的订阅
				getCs().sendMsg(subscribe((String) msg.obj, XMPP_SUBSCRIBED));
				// 随后订阅对方
				final Message subMsg = Message.obtain(this, XMPP_SUBSCRIBE,
						msg.obj);
				subMsg.sendToTarget();
				break;
			case XMPP_UNSUBSCRIBE:
				getCs().sendMsg(subscribe((String) msg.obj, XMPP_UNSUBSCRIBE));
				break;
			case XMPP_REGISTER_GET:
				getCs().sendMsg(getRegister());
				break;
			case XMPP_REGISTER_SET:
				getCs().sendMsg(setRegister());
				break;
			case XMPP_UI_SUBSCRIBE:
				logger.i("Subscribe-from-! user = " + (String) msg.obj);
				// 将对方的订阅请求转给UI
				final Message msgSub = Message.obtain(handler, XMPP_UI_SUBSCRIBE,
						msg.obj);
				msgSub.sendToTarget();
				break;
			case XMPP_UI_UNSUBSCRIBE:
				logger.i("Subscribe-refuse-! user = " + (String) msg.obj);
				// 将对方的拒绝转给UI
				final Message unSubMsg = Message.obtain(handler,
						XMPP_UI_UNSUBSCRIBE, msg.obj);
				unSubMsg.sendToTarget();
				break;
			// Clears the registration flag before auth, so the later features after login do not
			// start registration again.
			case XMPP_UI_REGISTER_SUC:
				isRegister = false;
				handler.sendEmptyMessage(XMPP_UI_REGISTER_SUC);
				logger.i("register success---!");
				// 注册成功后自动登录
				xmppSender.sendEmptyMessage(XMPP_AUTH);
				break;
			case XMPP_UI_AUTH_FAIL:
				logger.i("UI Auth Fail--!");

				handler.sendEmptyMessage(XMPP_UI_AUTH_FAIL);
				break;

			case XMPP_SET_ALIAS:
				final IcContact c = (IcContact) msg.obj;
				getCs().sendMsg(setAlias(c));
				break;
			// Compares this device's id with the id carried in the message; only a different id is
			// reported to the UI as being logged off, while a match is only logged. isConflict is
			// not changed here.
			case XMPP_UI_CONFLICT:
				/*用户冲突*/
				TelephonyManager telephonyManager =(TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = telephonyManager.getDeviceId();
				logger.e("XMPP_UI_CONFLICT deviceId = " + msg.obj);
				if(!deviceId.equals(msg.obj)){
					logger.e("登陆冲突，你被踢下线了！");
					handler.sendEmptyMessage(XMPP_UI_CONFLICT);
				}else{
					logger.e("登陆冲突，设备ID相同！");
				}
				break;
			default:
				break;
			}
		}
	};
}
