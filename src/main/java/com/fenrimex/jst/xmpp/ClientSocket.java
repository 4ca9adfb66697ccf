/*
 * Keeps one lazily created TCP connection to the host and port in Constants, queuing outgoing
 * strings and handing received text to an Android Handler. sendMsg appends to a shared list; with
 * no socket, one thread opens it, starts ReceiveThread, then drains the list, and later calls
 * drain it directly. Failures post what 1, or what 2 for an unknown host, so setHandler must run
 * before any traffic. close stops the threads and drops the singleton.
 */
package com.fenrimex.jst.xmpp;

import android.os.Handler;
import android.os.Message;

import com.fenrimex.jst.utils.MyLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ClientSocket {
	private Socket socket;
	private PrintWriter out;
	private InputStreamReader in;
	private MyLogger logger = MyLogger.getLogger( "ClientSocket");
	private Handler handler;
	
	/**
	 * True during a burst of incoming characters; it skips the one-second sleep so consecutive
	 * characters are read back to back.
	 */
	private boolean isReceiving = false;
	
	private ClientSocket(){
		logger.i("ClientSocket, init sendMsgList");
		sendMsgList = new ArrayList<String>();
	}
	
	private static ClientSocket cs = null;
	/**
	 * Creates the instance on first use, and again after close has reset cs to null.
	 */
	public static ClientSocket getInstance(){
		if (cs == null){
			cs = new ClientSocket();
		}
		return cs;
	}
	
	public void openSocket(){
		try {
			logger.i("socket connectting...!");
			socket = new Socket(Constants.XMPP_HOST, Constants.XMPP_PORT);
		} catch (UnknownHostException e) {
			logger.i("socket connect Fail!");
			// An unknown host posts what 2 and other I/O errors post what 1; the socket stays null
			// either way, so sendMessage later returns with the queue intact.
			handler.sendEmptyMessage(2);
			e.printStackTrace();
			return;
		} catch (IOException e) {
			logger.i("socket connect Fail!");
			// Removing pending what-1 messages first keeps repeated failures from piling up
			// duplicate signals.
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
			e.printStackTrace();
			return;
		}
		
		receiveMsgThread();
		logger.i("socket connected!");
	}
	
	public void setHandler( Handler handler){
		this.handler = handler;
	}
	
	private ArrayList<String> sendMsgList;
	// 正在打开socket时，后来的消息留在列表中，由打开socket的线程发出
	private boolean isOpening = false;
	/**
	 * If the socket is null, only the first caller starts an opener thread; isOpening is cleared
	 * after openSocket returns even when it failed, so the next call starts a new attempt.
	 */
	public synchronized void sendMsg( String msg){
		sendMsgList.add( msg);
		if (socket == null){
			if (isOpening){
				return;
			}
			isOpening = true;
			Thread openSocket = new Thread(){
				public void run() {
					openSocket();
					isOpening = false;
					sendMessage();
				}
			};
			openSocket.start();
		} else {
			sendMessage();
		}
	}
	
	/**
	 * Sends oldest first and removes each entry only after the flush, so a failed write leaves it
	 * at the head for the next attempt; the writer is created lazily from the socket.
	 */
	private synchronized void sendMessage(){
		while ( sendMsgList.size() > 0 ){
			String message = sendMsgList.get( 0);
			try {
				logger.i("socket send length:" + message.length());
				// 过长的消息分段打印日志
				if (message.length() > Constants.MAX_LOG_LENGTH){
					// With MAX_LOG_LENGTH 3800, a 9000-character message logs 0–3800, 3800–7600
					// and 7600–9000; end is capped at the length so the last substring stays in
					// range.
					for ( int i = 0; i * Constants.MAX_LOG_LENGTH < message.length(); i++){
						int position1 = (i+1) * Constants.MAX_LOG_LENGTH;
						int position2 = message.length();
						int end = position1 > position2 ? position2 : position1;
						logger.w( "send " + i + ": " + message.substring( i * Constants.MAX_LOG_LENGTH, end));
					}
				} else {
					logger.e( "send : " + message);
				}
				if (out == null) {
					if(socket == null)
						return;
					out = new PrintWriter(socket.getOutputStream());
				}
				out.println(message);
				out.flush();
				sendMsgList.remove( 0);
			} catch (IOException e) {
				logger.i("socket send message Fail!");
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
				e.printStackTrace();
				return;
			}
		}
	}
	
	private SendThread sendThread = null;
	/**
	 * SendThread drains the same sendMsgList in a loop until its exit flag is set.
	 */
	public void sendMsgThread(){
		sendThread = new SendThread();
		sendThread.start();
	}
	
	
	private ReceiveThread receThread = null;
	public void receiveMsgThread(){
		try {
			// openSocket calls this only after the socket has been created.
			if (socket != null) {
				in = new InputStreamReader(socket.getInputStream()); 
			}

			receThread = new ReceiveThread();
			receThread.start();
		} catch (IOException e) {
			logger.i("received error--!");
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sleeps a second per pass while idle; once in.ready() reports data it reads one character per
	 * pass, and the first pass with nothing ready ends the message, posted as what 0 with the text
	 * as obj before the buffer is cleared. Message boundaries therefore come from pauses in the
	 * stream, not from its content.
	 */
	private class ReceiveThread extends Thread {
		public boolean exit = false;
		@Override
		public void run() {
			StringBuffer sb = new StringBuffer();
			
			logger.i("receive thread begain!");
			while (!exit) {
				try {
					if(!isReceiving){
						Thread.sleep( 1000);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					logger.e("ReceiveThread, run, sleep fail, e:" + e1);
				}
				
				try {
					if (in.ready() == true) {
						isReceiving = true;
						char[] cbuf = new char[1];
						in.read(cbuf);
						sb.append(cbuf);
					} else {
						// 数据接收完毕
						if (isReceiving) {
							// 将数据通过Handler发送
							if (handler == null){
								logger.d("handler is null --!");
							}
							
							Message msg = Message.obtain(handler,
									0, sb.toString());
							msg.sendToTarget();
							sb.delete(0, sb.length());
							isReceiving = false;
						}
					}
				} catch (IOException e) {
					logger.w("received msg Fail!");
					handler.removeMessages(1);
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				}
			}
			logger.i("receiveThread exit--!");
		}
	}
	
	private class SendThread extends Thread{
		public boolean exit = false;
		@Override
		public void run() {
			// Loops until exit is set; a write failure posts what 1 and ends the thread.
			while ( !exit){
				while (sendMsgList.size() > 0) {
					String msg = sendMsgList.get(0);
					try {
						logger.i("socket send message : " + msg);
						if(out == null){
							out = new PrintWriter(socket.getOutputStream());
						}
						out.println(msg);
						out.flush();
						sendMsgList.remove(0);
					} catch (IOException e) {
						logger.i("socket send message Fail!");
						handler.removeMessages(1);
						handler.sendEmptyMessage(1);
						e.printStackTrace();
						return;
					}
				}
			}
			logger.i("sendThread exit--!");
		}
	}
	
	/**
	 * The exit flags let each thread leave after its current pass; clearing cs makes the next
	 * getInstance build a fresh object with an empty queue.
	 */
	public void close(){
		if ( receThread != null){
			receThread.exit = true;
		}
		if ( sendThread != null){
			sendThread.exit = true;
		}
		
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		cs = null;
		logger.i("ClientSocket close--!");
	}
}
