/*
 * Provides one lazily built Apache HttpClient and helpers around it. The helpers build POST and
 * GET requests, run a GET on a background thread that reports text to a Handler, read a stream
 * into a string, and execute a request with up to three attempts. getHttpClient puts a
 * ThreadSafeClientConnManager under the client so connect and executeHttpRequestWithRetry can use
 * it from several threads. connect shows and dismisses a dialog through Util around its request.
 */
package com.fenrimex.jst.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpApi {
	
	private static final int TIMEOUT = 60;

	/**
	 * Synchronized so that concurrent first calls create only one client. Every later call returns
	 * the same static instance held in the field below.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (null == httpClient) {
			
			final HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUseExpectContinue(params, true);			
			// ISO-8859-1 applies only where an entity sets no charset of its own; createHttpPost
			// encodes its form as UTF-8.
			HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
			HttpProtocolParams.setUserAgent(
			
			params,
			"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1"
					+ "(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

			// The 60 s limit is for waiting on a pooled connection, separate from the 10 s connect
			// limit and the 30 s read limit below.
			ConnManagerParams.setTimeout(params, 60 * 1000); // 超时时间
			HttpConnectionParams.setConnectionTimeout(params,10000);  // 连接超时时间(10s)
			HttpConnectionParams.setSoTimeout(params, 30000);  //交互超时时间(30s)

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			httpClient = new DefaultHttpClient(conMgr, params);
		}
		return httpClient;
	}
	
	private static HttpClient httpClient;
	
    public static HttpPost createHttpPost(String url,List<NameValuePair> parms) 
        throws ClientProtocolException, IOException {
        HttpPost httpPost = new HttpPost(url);
        // The parameters are form-URL-encoded as UTF-8. The request is only built here, and the
        // caller must execute it.
        httpPost.setEntity(new UrlEncodedFormEntity(parms, HTTP.UTF_8));
        return httpPost;
    }

	public static HttpGet createHttpGets(String URL){
		HttpGet get = new HttpGet(URL);
		// new HttpGet parses the string as a URI and throws IllegalArgumentException if the string
		// is malformed.
		System.out.println("protocol : "+get.getURI().toString());
		System.out.println(URL);
		return get;
	}
	public static String picurl = "http://pic.site.example/";
	public static String thumbpicurl= "http://pic.site.example/thumb.php?url=";
	public static String shopthumbpicurl = "http://www.site.example/thumb.php?url=";
	public static String fashionurl = "http://www.site.example/thumb.php?url=";
	public static String updataapkurl = "http://api.site.example/index.php?mod=sys&act=upgrade";
	/**
	 * isShowDialog controls both the dialog and arg1: when it is false, arg1 is 1, otherwise arg1
	 * stays 0. The handler always receives what 0, and obj holds either the body or a fixed
	 * message.
	 */
	public static void connect(final String url,final Activity activity,final Handler handler,final boolean isShowDialog){
		if(isShowDialog)
			Util.getInstance().showDialog(activity);
		new Thread(){
			public void run() {
				super.run();
				String result = "";
				Log.v("http",url);
				try {
					HttpClient httpclient = getHttpClient();
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpclient.execute(httpget);
					// Only a 200 response has its body read. Any other status drains the entity so
					// the pooled connection can be reused, then reports the same message as a
					// timeout.
					if(response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							InputStream instream = entity.getContent();
							// convertStreamToString appends "\n" after every line, so a non-empty
							// body always ends with a newline here.
							result= HttpApi.convertStreamToString(instream,HTTP.UTF_8);
							instream.close();
						 }
					}else{
						if (response.getEntity() != null)
							response.getEntity().consumeContent();
						result = "连接超时，请稍后再试。";
					}	
				}catch(SocketTimeoutException e){
					result = "连接超时，请稍后再试。";
					Log.v("http", e.getMessage()+"SocketTimeoutException");
				}catch(ClientProtocolException e){
					result = "连接超时，请稍后再试。";
					Log.v("http", e.getMessage()+"ClientProtocolException");
					e.printStackTrace();
				}catch(IOException e){
					// SocketTimeoutException and ClientProtocolException are IOException
					// subclasses caught above, so only the other I/O failures get this message.
					result = "无法连接到网络。";//没网关
					Log.v("http", e.getMessage()+"IOException");
					e.printStackTrace();
				}catch(Exception e){
					// getMessage can return null, so msg.obj may be null on this path.
					result = e.getMessage();
				}
				// Called whether or not a dialog was shown, before the message is posted.
				Util.getInstance().dismissDialog();
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;  
				if(!isShowDialog)
					msg.arg1 = 1;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Reads line by line, so any line ending becomes "\n", and closes the stream in finally. An
	 * unknown encoding yields "", and a read error yields the text read so far.
	 */
	public static String convertStreamToString(InputStream is,String encod) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, encod));
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Makes up to three attempts with the same request object. Every exception, including a
	 * non-200 status, is caught and moves on to the next attempt. The result is the content stream
	 * of the first 200 response, or null if all three attempts fail or the response has no entity.
	 * The caller must close the stream.
	 */
	public static InputStream executeHttpRequestWithRetry(HttpRequestBase httpRequest) throws Exception {
		InputStream instream = null;
		int retry = 3;
		for (int i = 0; i < retry; i++) {
			try {
				HttpResponse response = getHttpClient().execute(httpRequest);
				if (response.getStatusLine().getStatusCode() != 200) {
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
					// Throwing here sends the non-200 case into the catch below, which starts the
					// next attempt.
					throw new RuntimeException("请求失败");
				}
				HttpEntity resEntity = response.getEntity();				
				if(resEntity != null){
					instream = response.getEntity().getContent();
				}
				break;
			} catch (Exception e) {
				continue;
			}
		}
		return instream;
	}
}
