/*
 * Parses an incoming XMPP stream with one namespace-aware SAX reader and turns its elements into
 * Android Handler messages and updates to XmppManager's shared lists and fields. startElement
 * picks a case by element name and current state, characters fills the object opened by the
 * current start tag, and endElement stores that object and notifies the handler. State carries
 * between events: iqType from the last plain iq decides how later item, data and close elements
 * are read, and contact, message and vms are built across a start, text and end sequence.
 * setHandler must be called before parser, since most event paths post to handler.
 */
package com.fenrimex.jst.xmpp;

import android.os.Handler;
import android.os.Message;

import com.fenrimex.jst.utils.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmppSaxParser {

	private SAXParserFactory saxParserFactory;
	private SAXParser saxParser;
	private XMLReader xmlReader;
	private Handler handler;
	/**
	 * Objects under construction between a start tag and its end tag; endElement stores them and
	 * sets them back to null.
	 */
	private IcContact contact = null;
	private IcMessage message = null;
	private VoiceMsgSlice vms = null;
	/**
	 * Type attribute of the last iq that matched none of the id cases; it stays set across later
	 * stanzas until another such iq arrives, and is empty before the first one.
	 */
	private String iqType = "";
	
	private static MyLogger logger = MyLogger.getLogger("XmppSaxParser");
	
	/**
	 * Voice slices collected from data elements, held across stanzas until a close element with
	 * the same sid consumes them.
	 */
	private ArrayList<VoiceMsgSlice> vmsList;
	
	/**
	 * Builds the reader once; the same reader and SaxHandler serve every later call to parser.
	 */
	public XmppSaxParser() {
		
		logger.d("XmppSaxParser newInstance");
		
		saxParserFactory = SAXParserFactory.newInstance();
		// localName/uri are read below: on a JVM the default factory leaves them empty
		saxParserFactory.setNamespaceAware(true);

		try {
			saxParser = saxParserFactory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		try {
			xmlReader = saxParser.getXMLReader();
		} catch (SAXException e1) {
			e1.printStackTrace();
		}

		xmlReader.setContentHandler(new SaxHandler());

		// never load external entities from the stream
		xmlReader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Each external entity resolves to empty text, so a reference expands to nothing
				// instead of being fetched.
				return new InputSource(new StringReader(""));
			}
		});
		
		vmsList  = new ArrayList<VoiceMsgSlice>();
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and returns all the bytes; it also closes
	 * the input stream, so the caller must not reuse it.
	 */
	public static byte[] readInputStream(InputStream inStream) throws Exception{
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while((len = inStream.read(buffer)) != -1){
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inStream.close();
		return outSteam.toByteArray();
	}
	/**
	 * Blocks until the whole input is parsed, handling every event on the calling thread; for a
	 * live XMPP stream that means until the stream ends. Errors are printed and swallowed, so the
	 * caller gets only a normal return.
	 */
	public void parser(InputStream xml) {
		try {
			InputSource is = new InputSource(xml);
			xmlReader.parse(is);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e){
			logger.i("Exception:"+e);
			e.printStackTrace();
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Accepts a sid only when the file name built from it resolves to the same directory as a
	 * plain file in RECORD_PATH, e.g. a sid of "../x" resolves to the parent directory and gives
	 * false; a canonicalization failure also gives false.
	 */
	private static boolean isRecordFile(String sid) {
		try {
			File expected = new File(Constants.RECORD_PATH + "0.amr").getCanonicalFile().getParentFile();
			File target = new File(Constants.RECORD_PATH + sid + ".amr").getCanonicalFile().getParentFile();
			return expected != null && expected.equals(target);
		} catch (IOException e) {
			return false;
		}
	}

	private class SaxHandler extends DefaultHandler {
		/**
		 * Local name of the open element, or empty after any end tag; only characters reads it.
		 */
		private String curElement;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			// curElement is set by start tags and cleared by end tags, so text after an end tag is
			// not routed. SAX may split one text node into several calls: body accumulates, while
			// the other fields keep only the last chunk.
			if (curElement.equals("jid")) {
				// Text inside a jid element becomes the full session jid and triggers XMPP_SESSION
				// once for each chunk received.
				XmppManager.getInstance().fullJid = new String(ch, start,
						length);

				handler.sendEmptyMessage(XmppManager.XMPP_SESSION);
			} else if (curElement.equals("group")) {
				if (contact != null) {
					contact.setGroupName(new String(ch, start, length));
				}
			} else if (curElement.equals("status")) {
				if (contact != null) {
					contact.setStatus(new String(ch, start, length));
				}
			} else if (curElement.equals("priority")) {
				String priority = new String(ch, start, length);
				int nPriority = Integer.valueOf(priority);
				
				if(contact != null)
				{
					contact.setPriority(nPriority);
				}
			} else if (curElement.equals("body")) {
				String body = new String(ch, start, length);
				
				// A "#CMD:" prefix makes endElement route the message to imCMDList and XMPP_UI_CMD
				// instead of the chat list.
				if(body.startsWith("#CMD:"))
				{
					message.setMsgType(IcMessage.MSG_TYPE_CMD);
				}
				if(body.equals("\n"))
				{
					logger.v("SaxHandler, characters, setBody:(return key)");
				}
				else
				{
					logger.v("SaxHandler, characters, setBody:" + body);
				}
				
				String preBody = message.getBody();
				
				message.setBody(preBody + body);
			} 
			else if (curElement.equals("data")){
				
				
				if(vms != null)
				{
					vms.setData(new String(ch, start, length));
				}

			} 
			else if (curElement.equals("text")){
				String deviceId = new String(ch, start, length);
				// XMPP_UI_CONFLICT carries the text content as obj.
				Message confilicMsg = Message.obtain(handler, XmppManager.XMPP_UI_CONFLICT, deviceId);
				confilicMsg.sendToTarget();
			}

		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// With namespace awareness the unprefixed name lands here, while the stream elements
			// below are matched by qName with their prefix.
			curElement = localName;
			if ("stream:stream".equals(qName)) {

				XmppManager xm = XmppManager.getInstance();
				// A stream opened after login is a restart and gets XMPP_BIND. Before login, only
				// the server's "from" is kept as realm.
				if (xm.isLoginSuc() == true) {

					handler.sendEmptyMessage(XmppManager.XMPP_BIND);

				} else {

					xm.realm = attributes.getValue("from");
					logger.d("xm.realm = " + xm.realm);
				}
			}

			else if ("stream:features".equals(qName)) {

				// Stream features before login start either registration or authentication,
				// depending on isRegister; after login they are ignored here.
				if (!XmppManager.getInstance().isLoginSuc()) {
					
					logger.i("XmppManager.getInstance().isRegister = " + XmppManager.getInstance().isRegister);
					
					if(XmppManager.getInstance().isRegister)
					{
						logger.i("register---!");
						handler.sendEmptyMessage(XmppManager.XMPP_REGISTER_GET);//发送注册用户信息
					}
					else
					{
						handler.sendEmptyMessage(XmppManager.XMPP_AUTH);
					}
					
				}
			}else if("conflict".equals(localName)){
				// a conflict element needs no handling here
			}
			else if ("challenge".equals(localName)) {

				handler.sendEmptyMessage(XmppManager.XMPP_RESPONSE);

			}

			else if ("success".equals(localName)) {
				handler.sendEmptyMessage(XmppManager.XMPP_HEADEREX);

			}

			else if ("item".equals(localName) && iqType.equals("result")) {

				// A roster result item starts a new contact, which endElement adds to contactList.
				contact = new IcContact();
				contact.setJid(attributes.getValue("jid"));

				// The contact gets type 1 only when its jid equals underGuardian followed by that
				// fixed domain.
				if ((XmppManager.getInstance().underGuardian + "@chat.example")
						.equals(attributes.getValue("jid"))) {
					contact.setType(1);
				}
				contact.setName(attributes.getValue("name"));
				contact.setSubscription(attributes.getValue("subscription"));

				

			}

			else if ("item".equals(localName) && iqType.equals("set")) {
				
				// A roster push matches existing contacts by jid prefix: "remove" drops the first
				// match, and any other subscription updates it. Returning leaves contact null, so
				// endElement adds nothing and only posts XMPP_UI_PRESENCE. An unmatched jid builds
				// a new contact for endElement to add.
				String jid = attributes.getValue("jid");
				
				if("remove".equals(attributes.getValue("subscription")))
				{
					for (IcContact c : XmppManager.getInstance().contactList) {
						
						if (c.getJid().startsWith(jid)) {
							XmppManager.getInstance().contactList.remove(c);
							return;
						}
					}
				}
				else
				{
					for (IcContact c : XmppManager.getInstance().contactList) {
						
						if (c.getJid().startsWith(jid)) {
							c.setName(attributes.getValue("name"));
							c.setSubscription(attributes.getValue("subscription"));
							return;
						}
					}
					contact = new IcContact();
					contact.setJid(attributes.getValue("jid"));
					contact.setName(attributes.getValue("name"));
					contact.setSubscription(attributes.getValue("subscription"));
					
				}
				}

			else if ("presence".equals(localName)) {

				if ("subscribe".equals(attributes.getValue("type"))) {
					// The sender's name before "@" goes out as obj, e.g. "user@host/res" gives
					// "user".
					Message msg = Message.obtain(handler, XmppManager.XMPP_UI_SUBSCRIBE, attributes.getValue("from").split("@")[0]);
					msg.sendToTarget();
				}
				else if ("unsubscribe".equals(attributes.getValue("type"))) {
					Message msg = Message.obtain(handler, XmppManager.XMPP_UI_UNSUBSCRIBE, attributes.getValue("from").split("@")[0]);
					msg.sendToTarget();
				}
				else {
					// Every contact whose bare jid prefixes "from" has its jid replaced with the full
					// "from". The last match stays in contact for the status and priority text
					// that follows.
					for (IcContact c : XmppManager.getInstance().contactList) {
						// Compares against the bare part of the stored jid, so a contact already
						// rewritten to a full jid still matches a later presence from another
						// resource.
						if (attributes.getValue("from").startsWith(c.getJid().split("/")[0])) {

							// 再加这种情况下，联系人下线了就发-1，如果在线就发设置上去出席值
							if ("unavailable".equals(attributes.getValue("type"))) {

								// An unavailable presence sets priority to -1; an available one
								// keeps the old priority until a following priority element
								// replaces it.
								c.setPriority(-1);
							}
							c.setJid(attributes.getValue("from"));
							contact = c;
						}
					}
				}
			}

			else if ("message".equals(localName)) {
				// Each message element starts a new text message and replaces any unfinished one;
				// its id becomes the cid.
				message = new IcMessage(0, IcMessage.MSG_TYPE_SERVER_TEXT);
				message.setJid(attributes.getValue("from"));
				message.setCid(attributes.getValue("id"));
			}

			else if ("data".equals(localName)
					&& !iqType.equals("error")) {
				vms = new VoiceMsgSlice();
				vms.setJid(attributes.getValue("from"));
				vms.setSid(attributes.getValue("sid"));
				
			}
			else if ("close".equals(localName)
					&& !iqType.equals("error")) {
				
				// The sid becomes part of a file path, so it is checked first; a rejected close
				// posts nothing and leaves its slices in vmsList.
				if (!isRecordFile(attributes.getValue("sid"))) {
					logger.w("SaxHandler, startElement, invalid sid:" + attributes.getValue("sid"));
					return;
				}
				
				IcMessage im = new IcMessage(100, IcMessage.MSG_TYPE_SERVER_VOICE);
				im.setJid(attributes.getValue("from"));
				
				ArrayList<VoiceMsgSlice> array = new ArrayList<VoiceMsgSlice>();

				for (int i = 0; i < vmsList.size(); i++){
					
					VoiceMsgSlice vms = vmsList.get(i);
					if(vms == null)
					{
						logger.e("SaxHandler, startElement, vms is null, vmsList.size():" + vmsList.size() + ", i:" + i);
					}
					else if (vms.getSid().equals(
							attributes.getValue("sid"))) {
						// Each slice with this sid is decoded and written to the same path, in
						// vmsList order.
						byte[] byteArray = Base64.decode(vms.getData());

						Utils.BufferToFile(Constants.RECORD_PATH
								+ attributes.getValue("sid") + ".amr", byteArray);
						array.add(vms);

					}
				}

				logger.v("SaxHandler, startElement, arraySize = " + array.size());
				// Matched slices are removed after the loop rather than inside it, so the
				// index-based scan above sees every element.
				while (array.size() > 0) {

					VoiceMsgSlice vms = array.get(0);
					vmsList.remove(vms);
					array.remove(0);
				}

				im.setPath(Constants.RECORD_PATH
						+ attributes.getValue("sid") + ".amr");
				im.setCid(attributes.getValue("sid"));
				
				im.setTimeStamp(Utils.getSystemTime());
			    try
			    {
			    	String dur = attributes.getValue("duration");
			    	logger.v("SaxHandler, startElement, duration:" + dur);
			    	if(dur != null)
			    	{
			    		// A non-numeric duration throws, and the catch below sets -1, the same as
			    		// when the attribute is absent.
			    		im.setDuration(Integer.parseInt(dur));
			    	}
			    	else
			    	{
			    		im.setDuration(-1);
			    	}
			    }
			    catch(Exception e)
			    {
			    	logger.w("SaxHandler, startElement, duration field not found, e:" + e);
			    	im.setDuration(-1);
			    }
				
				// The voice note is listed when its close element starts; its end tag triggers
				// nothing.
				XmppManager.getInstance().imSMsgList.add(im);

				// Voice notes share XMPP_UI_CHAT and imSMsgList with text messages.
				handler.sendEmptyMessage(XmppManager.XMPP_UI_CHAT);
				
				logger.v("SaxHandler, startElement, Close Data!!");

			}

			else if ("iq".equals(localName)
					&& XmppManager.getInstance().registerId
							.equals(attributes.getValue("id"))) {

				// Reached only for an iq whose id equals registerId. This check and the next two
				// id checks come before the plain iq case, so those replies leave iqType
				// unchanged.
				logger.v("SaxHandler, startElement, iq, registerId");
				
				handler.sendEmptyMessage(XmppManager.XMPP_UI_REGISTER_SUC);

			}
			
			else if ("iq".equals(localName)
					&& XmppManager.getInstance().addRosterId
							.equals(attributes.getValue("id"))) {

				logger.v("SaxHandler, startElement, iq, addRosterId");

			}
			else if("not-authorized".equals(localName)){
				handler.sendEmptyMessage(XmppManager.XMPP_UI_AUTH_FAIL);
			}
			else if ("iq".equals(localName)
					&& XmppManager.getInstance().heartbeatId
							.equals(attributes.getValue("id"))) {

				// Clearing heartbeatId records that the heartbeat reply arrived.
				XmppManager.getInstance().heartbeatId = "";

			}
			else if ("iq".equals(localName)) {

				iqType = attributes.getValue("type");
				if("error".equals(iqType))
				{
					logger.e("SaxHandler, startElement, iq, iqType:" + iqType);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			// Cleared first so that whitespace between elements is not routed to the element that
			// just closed.
			curElement = "";
			if (localName.equals("item") && iqType.equals("result")) {
				// Adds the contact built at the matching start tag and clears it for the next
				// item.
				XmppManager.getInstance().contactList.add(contact);
				contact = null;
			} else if (localName.equals("item") && iqType.equals("set")) {
				if (contact != null) {
					XmppManager.getInstance().contactList.add(contact);
					contact = null;
				}
				handler.sendEmptyMessage(XmppManager.XMPP_UI_PRESENCE);

			}

			else if (localName.equals("query")
					&& "jabber:iq:roster".equals(uri) && iqType.equals("result")) {
				// Posted once per roster result, after every item in it has been added.
				handler.sendEmptyMessage(XmppManager.XMPP_PRESENSE);// 获取联系人列表，刷新界面
			}

			else if (localName.equals("presence")) {
				
				handler.sendEmptyMessage(XmppManager.XMPP_UI_PRESENCE);
				// Clearing contact stops text in a later stanza from updating the last contact
				// this presence matched.
				contact = null;

			}

			else if ("message".equals(localName)) {
				if(message.getMsgType() == IcMessage.MSG_TYPE_CMD)
				{
					// Command messages are not timestamped and go to their own list.
					XmppManager.getInstance().imCMDList.add(message);
					handler.sendEmptyMessage(XmppManager.XMPP_UI_CMD);
				}
				else
				{
					message.setTimeStamp(Utils.getSystemTime());
					XmppManager.getInstance().imSMsgList.add(message);
					// one XMPP_UI_CHAT per burst: it handles the whole list
					handler.removeMessages(XmppManager.XMPP_UI_CHAT);
					handler.sendEmptyMessage(XmppManager.XMPP_UI_CHAT);
				}
				
				message = null;

			}

			else if ("data".equals(localName)) 
			{
				// Inside an error iq the start tag built no slice, so null is queued here; the
				// close loop logs and skips such entries.
				vmsList.add(vms);

				vms = null;

			}
			else if("query".equals(localName)
					&& "jabber:iq:register".equals(uri))
			{
				// Posted whenever a register query closes, whatever iqType holds.
				handler.sendEmptyMessage(XmppManager.XMPP_REGISTER_SET);
			}

		}
	}
}
