/*
 * Runs one form-encoded POST per task on an AsyncTask and reports the result to a Handler as a
 * Message, with one of the four HTTP_* codes as what and the caller's id as arg1. First,
 * onPreExecute runs on the UI thread. In cache mode it sends any stored response for the URL as
 * HTTP_DATA_CACHE; otherwise it may open a progress dialog through Controller. Next,
 * doInBackground calls HttpUtils.doPost, which reports timeouts and host failures as marker
 * strings. Finally, onPostExecute tells these apart, shows toasts when loading is on, saves fresh
 * responses in the cache keyed by URL, and closes the dialog.
 */
package com.fenrimex.jst.net;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrimex.jst.Controller;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.utils.MyLogger;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Description:http请求的异步类
 */
public class HttpTask extends AsyncTask<Integer, String, String> {
    //请求结果正常返回数据
    public static int HTTP_DATA_REQUEST = 0;
    //请求结果缓存数据
    public static int HTTP_DATA_CACHE = 1;
    //网络请求超时
    public static int HTTP_REQUEST_ERROR_TIMEOUT = 2;
    //网络请求失败
    public static int HTTP_REQUEST_ERROR_FAIL = 3;
    /**
     * When true, the response is read from and written to the database cache keyed by the URL, and
     * error results are never sent to the Handler, only toasted.
     */
    private boolean isCache = false;
    //是否显现loading框
    private boolean isLoading = true;
    //请求失败是否回写错误数据
    private boolean isReturnError = false;
    /**
     * Form fields for the POST; HttpUtils.doPost clears this list when the request ends, so the
     * same list cannot be reused for a second task.
     */
    private List<NameValuePair> mParams = null;
    private String mUrl;
    //通过handler进行消息传递
    private Handler mHandler;
    private Context mContext;
    private MyLogger logger = MyLogger.getLogger("HttpTask");
    /**
     * Sent back as arg1 of every Message so that one Handler can tell several tasks apart.
     */
    private int id = -1;

    public HttpTask(Context context, String url, List<NameValuePair> mParams,
            Handler mHandler, int id, boolean isCache, boolean isLoading,
            boolean isReturnError){
        this.mContext = context;
        this.mUrl = url;
        this.mParams = mParams;
        this.mHandler = mHandler;
        this.isCache = isCache;
        this.id = id;
        this.isLoading = isLoading;
        this.isReturnError = isReturnError;
    }

    @Override
    protected void onPreExecute(){
        if (isCache){
            // The cache lookup runs on the UI thread, before the request starts.
            String result = DBUtils.getInstance(mContext).queryHttpCacheByPortal(
                    mUrl);
            //如果有缓存先返回缓存数据
            if (result != null
                    && !TextUtils.isEmpty(result)){
                // On a cache hit no dialog is opened, so the cached data is shown while the fresh
                // request runs.
                if (mHandler != null){
                    Message msg = Message.obtain(mHandler, HTTP_DATA_CACHE, id, 0, result);
                    msg.sendToTarget();
                }
            } else//如果没有缓存，开启loading框
            {
                if (isLoading){
                    Controller.getInstance().startProgressDialog(this);
                }
            }
        } else{
            if (isLoading){
                Controller.getInstance().startProgressDialog(this);
            }
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... params){
        // Runs off the UI thread; the Integer arguments given to execute are ignored.
        return HttpUtils.getInstance().doPost(mUrl, mParams);
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        logger.d("请求返回值: "+result);
        if (isCache){
            // An empty result means doPost hit another exception or got a status other than 200.
            if (!TextUtils.isEmpty(result) && result != null){
                if (HttpUtils.SOCKET_TIMEOUT_EXCEPTION.equals(result)){ //请求超时
                    if (isLoading){
                        Toast.makeText(mContext, "请求超时！", Toast.LENGTH_SHORT).show();
                    }

                } else if (HttpUtils.SOCKET_HOST_EXCEPTION.equals(result)){ //网络错误
                    if (isLoading){
                        Toast.makeText(mContext, "网络异常，请检查网络！", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else{
                    // Compares with the cache before overwriting it: if the stored entry and the
                    // new response are the same string, the Handler already got it as
                    // HTTP_DATA_CACHE in onPreExecute, so no second message is sent, but the row
                    // is still saved.
                    String cacheData = DBUtils.getInstance(mContext)
                            .queryHttpCacheByPortal(mUrl);
                    //如果是相同缓存数据不重新调整数据
                    if (!(cacheData != null && cacheData.equals(result))){
                        if (mHandler != null){
                            Message msg = Message.obtain(mHandler, HTTP_DATA_REQUEST, id, 0, result);
                            msg.sendToTarget();
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("portal", mUrl);
                    values.put("data", result);
                    DBUtils.getInstance(mContext).saveOrupdateHttpCache(mUrl,
                            values);
                }

            } else//请求错误
            {
                if (isLoading){
                    Toast.makeText(mContext, "请求失败！", Toast.LENGTH_SHORT).show();
                }
            }
        } else//无需缓存直接返回数据
        {
            // Without caching, errors reach the Handler only when isReturnError is set, with obj
            // holding the marker string or the empty result.
            if (!TextUtils.isEmpty(result) && result != null){
                if (HttpUtils.SOCKET_TIMEOUT_EXCEPTION.equals(result)){ //请求超时
                    if (isLoading){
                        Toast.makeText(mContext, "请求超时！", Toast.LENGTH_SHORT).show();
                    }
                    if (isReturnError && mHandler != null){ //如果需要在错误中返回数据
                        Message msg = Message.obtain(mHandler, HTTP_REQUEST_ERROR_TIMEOUT, id, 0, result);
                        msg.sendToTarget();
                    }
                } else if (HttpUtils.SOCKET_HOST_EXCEPTION.equals(result)){ //网络错误
                    if (isLoading){
                        Toast.makeText(mContext, "网络异常！", Toast.LENGTH_SHORT).show();
                    }
                    if (isReturnError && mHandler != null){ //如果需要在错误中返回数据
                        Message msg = Message.obtain(mHandler, HTTP_REQUEST_ERROR_FAIL, id, 0, result);
                        msg.sendToTarget();
                    }
                } else{
                    if (mHandler != null){
                        Message msg = Message.obtain(mHandler, HTTP_DATA_REQUEST, id, 0, result);
                        msg.sendToTarget();
                    }
                }

            } else//请求错误
            {
                if (isLoading){
                    Toast.makeText(mContext, "请求失败！", Toast.LENGTH_SHORT).show();
                }
                if (isReturnError && mHandler != null){ //如果需要在错误中返回数据
                    Message msg = Message.obtain(mHandler, HTTP_REQUEST_ERROR_FAIL, id, 0, result);
                    msg.sendToTarget();
                }
            }
        }
        // Called in every branch, including a cache hit where onPreExecute opened no dialog.
        if (isLoading){
            Controller.getInstance().dismissProgressDialog();
        }

    }

    public void cancelTask(){
        // The request keeps running; with no Handler, onPostExecute still toasts, updates the
        // cache and closes the dialog, but delivers nothing.
        mHandler = null;
    }
}
