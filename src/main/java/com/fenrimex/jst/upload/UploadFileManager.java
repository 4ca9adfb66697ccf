/*
 * Builds a multipart request holding one file and a set of text fields, posts it on a background
 * thread and passes the response text to the caller's Handler. sendFile fills the shared static
 * entity, copies it into a local before starting the thread, and the thread calls postMultipart
 * with that copy. postMultipart returns the body on HTTP 200, one of two marker strings for a
 * timeout or an unreachable host, or null in every other case. The caller's position goes back in
 * arg1 so the handler can tell which upload finished.
 */
package com.fenrimex.jst.upload;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadFileManager {
	
	private static MultipartEntity multipartEntity;

	/**
	 * The file goes under the part name "file" and each params entry becomes a text part of the
	 * same name. The method returns at once, and the result arrives later through myHandler.
	 */
	public static  void sendFile(String path ,Map<String, Object> params,final Handler myHandler,final int position){
		multipartEntity = new MultipartEntity();
		try {
			File file = new File(path);
			Log.e("file name--->",path+"----"+file.isFile());
			FileBody fileBody = new FileBody(file);
            // Only the text parts use this UTF-8 charset; the file part keeps FileBody's defaults.
            Charset chars = Charset.forName("UTF-8");
            multipartEntity.addPart("file", fileBody);
            Set<String> set= params.keySet();
           
            for(Iterator<String> it=set.iterator();it.hasNext();){
            	String key=it.next();  
            	// Every value in params must be a String; any other type throws ClassCastException,
            	// which is not caught here.
            	multipartEntity.addPart(key,new StringBody((String)params.get(key), chars));
            }  
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// keep this call's entity so a later call cannot replace it before upload
		final MultipartEntity entity = multipartEntity;
		new Thread(){
			public void run() {
				
				// This blocking network call runs on the new thread, so the thread that called
				// sendFile is never held by the upload.
				String ret=postMultipart("https://upload.example:9085/jst/JST/uploadFile.do", entity);
				
				// msg.obj is null when the status is not 200 or a non-timeout error occurred, so
				// the handler must allow for null as well as the two marker strings.
				Message msg=new Message();
				msg.arg1=position;
				msg.obj=ret;
				myHandler.sendMessage(msg);
				
				Log.e("上传文件返回的报文",""+ret);
			};		
		}.start();
		
	}
	
	/**
	 * A new DefaultHttpClient is built for each call rather than using a shared one. Only a 200
	 * response yields text; any other status leaves result null.
	 */
	public static String postMultipart(String url,MultipartEntity multipartEntity) {
		String result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(multipartEntity);

			HttpResponse response = httpClient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
				if (entity != null)
					entity.consumeContent();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// SocketTimeoutException and HttpHostConnectException are both IOException subclasses,
			// so their catches must stay ahead of the IOException catch to return these markers.
			return SOCKET_TIMEOUT_EXCEPTION;
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			return SOCKET_HOST_EXCEPTION;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * These markers are returned in place of a response body, so callers compare msg.obj against
	 * them to tell network failures from server replies.
	 */
	public static final String SOCKET_HOST_EXCEPTION = "socketHost";
	public static final String SOCKET_TIMEOUT_EXCEPTION = "socketTimeOut";

}
