/*
 * Wraps one shared Apache DefaultHttpClient for POST requests and turns every outcome into a
 * String. The private constructor builds the client once. It uses a thread-safe connection manager
 * for http on port 80 and https on 443, a 20 s connect timeout, a TIME_OUT_VALUE read timeout and
 * a retry handler. doPost returns the body for status 200 and otherwise an empty string. Socket
 * timeouts and refused host connections instead return SOCKET_TIMEOUT_EXCEPTION or
 * SOCKET_HOST_EXCEPTION, which callers such as HttpTask compare against.
 */
package com.fenrimex.jst.net;

import com.fenrimex.jst.utils.MyLogger;

import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Description:http方法封装
 */
public class HttpUtils {

    /**
     * Read timeout in milliseconds (30000 = 30 s); because doPost also sets it on each request,
     * later doPost calls pick up any change to it.
     */
    public static int TIME_OUT_VALUE = 30000;

    private static HttpUtils httpUtils = null;

    private HttpParams httpParams;

    private DefaultHttpClient httpClient;

    private MyLogger logger = MyLogger.getLogger("HttpUtils");

    /**
     * Marker returned by doPost instead of a body when reading the response times out.
     */
    public static final String SOCKET_TIMEOUT_EXCEPTION = "socketTimeOut";

    /**
     * Marker returned by doPost when the connection to the host is refused or fails.
     */
    public static final String SOCKET_HOST_EXCEPTION = "socketHost";

    public static final int HTTP_TYPE_DEFAULT = 0;

    public static final int HTTP_TYPE_NOLOADING = 1;

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static HttpUtils getInstance(){
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        return httpUtils;
    }

    /**
     * getClient assigns httpClient itself; its return value is not used here.
     */
    private HttpUtils(){
        if (httpClient == null) {
            getClient();
        }
    }

    public String doPost(String strUrl, List<NameValuePair> nameValuePairs){
        // An empty string is the general failure value, next to the two marker strings.
        String strResult = "";
        if (strUrl == null || strUrl.equalsIgnoreCase("")){
            return strResult;
        }
        logger.d("--------> http request url = " + strUrl);
        HttpPost httpPost = new HttpPost(strUrl);
        httpPost.addHeader("charset", "UTF-8");
        try {
            // The per-request timeouts repeat the client defaults: 20 s to connect and
            // TIME_OUT_VALUE ms waiting for data.
            httpPost.getParams().setParameter("http.connection.timeout", 20000);
            httpPost.getParams().setParameter("http.socket.timeout", TIME_OUT_VALUE);
            // With a null or empty list the POST is sent with no body.
            if (nameValuePairs != null && !nameValuePairs.equals("") && nameValuePairs.size() != 0){
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            // Any status other than 200 leaves strResult empty, so callers treat it as a failure.
            if (httpResponse.getStatusLine().getStatusCode() == 200){
                strResult = EntityUtils.toString(entity);
            }
            // 非200的返回也要读完，连接才回到连接池(每个地址只有2个)
            if (entity != null)
                entity.consumeContent();
        }catch (SocketTimeoutException e){
            logger.e(e);
            strResult = SOCKET_TIMEOUT_EXCEPTION;
        }catch (HttpHostConnectException e){
            logger.e(e);
            strResult = SOCKET_HOST_EXCEPTION;
        }catch (Exception e){
            logger.e(e);
            strResult = "";
        }finally{
            // Clears the caller's list in every case, on success or after an exception.
            if (nameValuePairs != null) {
                nameValuePairs.clear();
            }
        }
        return strResult;
    }

    private DefaultHttpClient getClient(){
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // Expect: 100-continue makes the client send the headers first and wait for the server
        // before sending the form body.
        HttpProtocolParams.setUseExpectContinue(params, true);

        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, TIME_OUT_VALUE);
        HttpConnectionParams.setSocketBufferSize(params, 512);

        // The thread-safe manager lets several tasks use this one client at the same time.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(ccm, params);
        // Retries up to 3 times on I/O failures, but not after the request has been fully sent.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
        return httpClient;
    }
}
