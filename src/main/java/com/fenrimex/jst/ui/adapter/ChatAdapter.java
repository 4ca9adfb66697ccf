/*
 * Turns a list of message maps into chat rows. getView picks the left-hand layout for received
 * messages and the right-hand layout for sent ones, keyed by msgType, and then shows text, image,
 * voice, location, file or HTML content according to messageType. Most listeners are shared field
 * instances: each reads the row position back from the touched view's tag and looks up the map in
 * mContentList, so the tags and the list must stay in step. Sent messages with status 120 are
 * rewritten to 911, and a Handler message posted one second later hides that row's progress bar.
 * Received files are downloaded into the download folder, and their local path is cached in the
 * jst_download preferences under the URL, so a later tap opens the saved file directly.
 */
package com.fenrimex.jst.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.face.FaceConversionUtil;
import com.fenrimex.jst.media.MediaUtils;
import com.fenrimex.jst.ui.activity.ChatActivity;
import com.fenrimex.jst.ui.activity.MapActivity;
import com.fenrimex.jst.ui.activity.SavePhotoActivity;
import com.fenrimex.jst.ui.activity.WebActivity;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.ui.dialog.ListDialog;
import com.fenrimex.jst.ui.dialog.TextDialog;
import com.fenrimex.jst.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestCallBack;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

public class ChatAdapter extends BaseListAdapter {
    private long time = 0;
    private MediaPlayer mPlayer = null;
    /**
     * Static, so it is shared by every adapter instance. pictureLis uses it to record the time of
     * the last tap that opened a new 500 ms window.
     */
    private static long LAST_TIME = 0;
    /**
     * Static toggle read and written by pictureLis; it is reset to false whenever a tap falls
     * outside the 500 ms window.
     */
    private static boolean isBig = false;
    /**
     * Set from the tapped file message before the confirmation dialog appears. The download's
     * onSuccess reads this field, not a captured copy, when it writes the preferences key, so the
     * latest tap decides the key.
     */
    private String downloadUrl = "";
    /**
     * Progress dialog of the most recently confirmed download; each confirmation replaces it, and
     * the download callbacks update whichever instance the field holds.
     */
    private ProgressDialog m_pDialog;
    /**
     * Handle of the most recently started download; the progress dialog's Stop button calls stop
     * on it and does nothing while it is still null.
     */
    private HttpHandler httpHandler;
    /**
     * 300,000 ms. A row shows its timestamp only when it is at least this much later than the
     * previous row, or when it is the first row.
     */
    private final int INTERVAL_TIME = 5 * 60 * 1000;// 5分钟
    /**
     * Decoding options for the default avatar drawables; the two-argument constructor fills them
     * in.
     */
    protected BitmapFactory.Options opt = new BitmapFactory.Options();
    // 点击次数，根据这个来判断是否为双机事件
    int count = 0;
    // 第一次单次单机时间
    long firClick = 0;
    // 第二次单次单机时间
    long secClick = 0;
    private int flage = 0;


	         /**
	          * Exposes the player field; the voice rows in getView play through
	          * MediaUtils.getInstance() instead of this field.
	          */
	         public MediaPlayer getMediaPlayer(){
            return mPlayer;
        }
   

    /**
     * Unlike the two-argument constructor, this leaves opt with its default decoding options.
     */
    public ChatAdapter() {
        super();
    }

    /**
     * Hands the context and message list to BaseListAdapter; getView and every listener read them
     * back as mContext and mContentList.
     */
    public ChatAdapter(Context context, ArrayList<Map<String, Object>> contentList) {
        super(context, contentList);
        // RGB_565 stores each pixel in 2 bytes instead of the 4 of ARGB_8888, at the cost of
        // alpha. The purgeable and input-shareable flags let the platform drop and re-decode the
        // pixel data of these avatars.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, so visibility settings from
     * one message never leak into another row. If msgType matches neither case, convertView is
     * returned as given, which may be null.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final Map<String, Object> message = mContentList.get(position);
        // Every map must carry an Integer under msgType; a missing key fails here when it is
        // unboxed.
        int msgType = (Integer) message.get("msgType");

        switch (msgType) {
            case AppConstants.MESSAGE_TYPE_FROM:// for received message
                // Inflating with a null parent means the root layout params in the XML are not
                // applied.
                view = mInflater.inflate(R.layout.adapter_chat_left, null);
                // message item
                LinearLayout fromMessageTv = (LinearLayout) view.findViewById(R.id.llText);
                // The text bubble gets both the long-press menu and the double-tap counter. The
                // position tag set next is how those listeners find the message again.
                fromMessageTv.setOnLongClickListener(longClickListener);
                fromMessageTv.setOnTouchListener(doubleTapListener);
                fromMessageTv.setTag(position);
                // The plain chat area is the default; only the mixture branch below swaps it for
                // the web area.
                view.findViewById(R.id.chat_area).setVisibility(View.VISIBLE);
                view.findViewById(R.id.chatweb_area).setVisibility(View.GONE);
                // Each content branch makes exactly one of image, voice, location, file or text
                // visible and hides the others, because the row layout contains all of them.
                if (AppConstants.MESSAGE_TYPE_IMAGE.equals(message.get("messageType"))) {
                    view.findViewById(R.id.llImage).setVisibility(View.VISIBLE);
                    fromMessageTv.setVisibility(View.GONE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.GONE);
                    view.findViewById(R.id.llVoice).setVisibility(View.GONE);
                    view.findViewById(R.id.chatfile).setVisibility(View.GONE);
                    ImageView image = (ImageView) view.findViewById(R.id.ivLoadImage);
                    // The layout's background must be an AnimationDrawable or this cast fails. The
                    // animation runs as a placeholder behind the image that the loader sets.
                    AnimationDrawable ad = (AnimationDrawable) image.getBackground();
                    ad.start();
                    // messageTxt takes priority over body whenever it is non-empty; the same
                    // choice is repeated for each content field below and in the listeners.
                    if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                        // The stored value holds two addresses separated by "|". For "a|b", this
                        // row shows a as the thumbnail and loadImageListener later opens b.
                        String[] imageUrl = ((String) message.get("body")).split("\\|");
                        imageLoader.displayImage(imageUrl[0], image, options);
                    } else {
                        String[] imageUrl = ((String) message.get("messageTxt")).split("\\|");
                        imageLoader.displayImage(imageUrl[0], image, options);
                    }
                    image.setTag(position);
                    image.setOnLongClickListener(longClickListener);
                    image.setOnClickListener(loadImageListener);

                } else if (AppConstants.MESSAGE_TYPE_VOICE.equals(message.get("messageType"))) {
                    view.findViewById(R.id.llVoice).setVisibility(View.VISIBLE);
                    fromMessageTv.setVisibility(View.GONE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.GONE);
                    view.findViewById(R.id.llImage).setVisibility(View.GONE);
                    view.findViewById(R.id.chatfile).setVisibility(View.GONE);
                    TextView tv_voiceTime = (TextView) view.findViewById(R.id.tv_voiceTime);
                    // voiceLength is kept as text. The bubble shows it with a trailing double
                    // quote, and it also sets the bubble width below.
                    String voiceTime = (String) message.get("voiceLength");
                    View ll_playVoice = view.findViewById(R.id.ll_playVoice);
                    if (!TextUtils.isEmpty(voiceTime)) {
                        tv_voiceTime.setText(voiceTime + "\"");
                    }
                    TextView tv_space = (TextView) view.findViewById(R.id.tv_space);
                    // The spacer starts at five carriage returns and gains one per unit of
                    // voiceLength, so "3" gives eight characters and a wider bubble. A non-numeric
                    // value fails in Integer.valueOf.
                    String space = "\r\r\r\r\r";
                    int length = TextUtils.isEmpty(voiceTime) ? 0 : Integer.valueOf(voiceTime);
                    for (int i = 0; i < length; i++) {
                        space = space + "\r";
                    }
                    tv_space.setText(space);

                    final ImageView iv = (ImageView) view.findViewById(R.id.ivSendVoice);

                    ll_playVoice.setOnLongClickListener(longClickListener);
                    ll_playVoice.setTag(position);
                    ll_playVoice.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.e("--Voice--", "----开始播放声音----");
                            // Received voice plays from the local filePath key; when that key is
                            // empty, the user only sees a toast.
                            if (!TextUtils.isEmpty((String) message.get("filePath"))) {
                                MediaUtils.getInstance().startPlay((String) message.get("filePath"), iv, AppConstants.MESSAGE_TYPE_FROM);
                            } else {
                                Toast.makeText(mContext, "语音不存在", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else if (AppConstants.MESSAGE_TYPE_LOCATION.equals(message.get("messageType"))) {
                    fromMessageTv.setVisibility(View.GONE);
                    view.findViewById(R.id.llImage).setVisibility(View.GONE);
                    view.findViewById(R.id.chatfile).setVisibility(View.GONE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.llVoice).setVisibility(View.GONE);
                    TextView toLocationTv = (TextView) view.findViewById(R.id.tv_location);
                    if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                        toLocationTv.setText((String) message.get("body"));
                    } else {
                        toLocationTv.setText((String) message.get("messageTxt"));
                    }
                    view.findViewById(R.id.chatlocation).setTag(position);
                    view.findViewById(R.id.chatlocation).setOnClickListener(locationListener);

                } else if (AppConstants.MESSAGE_TYPE_FILE.equals(message.get("messageType"))) {
                    view.findViewById(R.id.chatfile).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.llImage).setVisibility(View.GONE);
                    fromMessageTv.setVisibility(View.GONE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.GONE);
                    view.findViewById(R.id.llVoice).setVisibility(View.GONE);
                    TextView fileNameTv = (TextView) view.findViewById(R.id.chatfile_name);
                    ImageView fileIconIv = (ImageView) view.findViewById(R.id.chatfile_icon);
                    // A missing fileName becomes "" and so takes the generic icon. The extension
                    // checks are case-sensitive, so ".XLSX" also falls through to the generic
                    // icon.
                    String fileName = message.get("fileName") == null ? "" : (String) message.get("fileName");
                    if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
                        fileIconIv.setBackgroundResource(R.drawable.ic_excel);
                    } else if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
                        fileIconIv.setBackgroundResource(R.drawable.ic_word);
                    } else if (fileName.endsWith(".ppt") || fileName.endsWith(".pptx")) {
                        fileIconIv.setBackgroundResource(R.drawable.ic_ppt);
                    } else if (fileName.endsWith(".txt")) {
                        fileIconIv.setBackgroundResource(R.drawable.ic_txt);
                    } else {
                        fileIconIv.setBackgroundResource(R.drawable.ic_file_other);
                    }
                    // With no file name, the name view keeps whatever text the layout gives it.
                    if (!TextUtils.isEmpty(fileName)) {
                        fileNameTv.setText(fileName);
                    }
                    view.findViewById(R.id.chatfile).setTag(position);
                    view.findViewById(R.id.chatfile).setOnClickListener(fileDownloadListener);
                }else if (AppConstants.MESSAGE_TYPE_MIXTURE.equals(message.get("messageType"))) {
                    // Mixture messages hide the whole chat bubble and render the title value as
                    // HTML in a WebView, with no base URL.
                    view.findViewById(R.id.chat_area).setVisibility(View.GONE);
                    view.findViewById(R.id.chatweb_area).setVisibility(View.VISIBLE);
                    WebView webView = (WebView) view.findViewById(R.id.chatweb);
                    String titleUrl = (String) message.get("title");
                    webView.getSettings().setDefaultTextEncodingName("UTF-8");
                    webView.loadDataWithBaseURL(null, titleUrl, "text/html", "UTF-8", null);
                    webView.setTag(position);
                    // Taps on the WebView go to webListener, which consumes every touch and opens
                    // WebActivity on release.
                    webView.setOnTouchListener(webListener);
                } else {
                    // Any unrecognised messageType is shown as text. FaceConversionUtil converts
                    // emoticon codes in the string into image spans.
                    view.findViewById(R.id.llImage).setVisibility(View.GONE);
                    view.findViewById(R.id.chatfile).setVisibility(View.GONE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.GONE);
                    view.findViewById(R.id.llVoice).setVisibility(View.GONE);
                    fromMessageTv.setVisibility(View.VISIBLE);
                    TextView textContent = (TextView) view.findViewById(R.id.tv_chatcontent);
                    if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                        SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext, (String) message.get("body"));
                        textContent.setText(spannableString);
                    } else {
                        SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext, (String) message.get("messageTxt"));
                        textContent.setText(spannableString);
                    }
                }
                // Group rows prefix the sender's memberName and write the text view again from the
                // same messageTxt or body choice. For non-text types that view stays hidden. A
                // null memberName prints as "null:" because of string concatenation.
                if (AppConstants.CONVERSATION_TYPE_GROUP == (Integer) message.get("conversationType")) {
                    CharSequence nameStr = (CharSequence) message.get("memberName") + ":";
                    view.findViewById(R.id.tv_name_text).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.tv_name_text)).setText(nameStr);
                    TextView textContent = (TextView) view.findViewById(R.id.tv_chatcontent);
                    if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                        SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext, (String) message.get("body"));
                        textContent.setText(spannableString);
                    } else {
                        SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext, (String) message.get("messageTxt"));
                        textContent.setText(spannableString);
                    }
                }

                // 显示对方名字
                TextView fromNameTv = (TextView) view.findViewById(R.id.tv_username);
                fromNameTv.setText((CharSequence) message.get("linkNames"));

                long thisTime;
                TextView fromTimeTv = (TextView) view.findViewById(R.id.tv_time);
                // A non-empty sendDate string is parsed as epoch milliseconds. Otherwise the Long
                // under timeStamp is used, and a row with neither fails on unboxing.
                thisTime = TextUtils.isEmpty((String) message.get("sendDate")) ? (Long) message.get("timeStamp")
                        : Long.valueOf((String) message.get("sendDate"));
                if (position > 0) {
                    long lastTime;
                    Map<String, Object> tempMsg = mContentList.get(position - 1);
                    lastTime = TextUtils.isEmpty((String) tempMsg.get("sendDate")) ? (Long) tempMsg.get("timeStamp")
                            : Long.valueOf((String) tempMsg.get("sendDate"));

                    // Example: if the previous row is at 1,000,000 and this one at 1,200,000, the
                    // gap of 200,000 is under the interval and the time is hidden. At 1,300,000
                    // the gap equals 300,000, the test is no longer true and the time is shown.
                    if (INTERVAL_TIME > (thisTime - lastTime)) {
                        fromTimeTv.setVisibility(View.GONE);
                    } else {
                        fromTimeTv.setVisibility(View.VISIBLE);
                        fromTimeTv.setText(Utils.timeToString(thisTime));
                    }
                } else {
                    fromTimeTv.setVisibility(View.VISIBLE);
                    fromTimeTv.setText(Utils.timeToString(thisTime));
                }

                // 头像
                String linkIDs = (String) message.get("user");
                if (TextUtils.isEmpty(linkIDs)) {
                    linkIDs = (String) message.get("linkIDs");
                }
                Map<String, Object> contact;
                // Group rows look the contact up by msgId with the flag true, while one-to-one
                // rows use the owner id with the flag false.
                if (AppConstants.CONVERSATION_TYPE_GROUP == (Integer) message.get("conversationType")) {
                    String msgId = (String) message.get("msgId");
                    contact = DBUtils.getInstance(mContext).queryContactById(msgId, true);
                } else {
                    contact = DBUtils.getInstance(mContext).queryContactById(linkIDs, false);
                }
                final ImageView photo = (ImageView) view.findViewById(R.id.userhead);
                if (AppConstants.CONVERSATION_TYPE_GROUP == (Integer) message.get("conversationType")) {
                    // Group rows push the avatar down to make room for the member name. setMargins
                    // takes raw pixels, so the 42 and 5 offsets are not scaled for screen density.
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rl.setMargins(0, 42, 5, 0);
                    photo.setLayoutParams(rl);
                }

                if (contact != null) {
                    String pic = (String) contact.get("pic");
                    if (!TextUtils.isEmpty(pic)) {
                        // The contact picture loads asynchronously and is rounded by
                        // Utils.toRoundBitmap only on success. Failure and cancellation leave the
                        // layout's default image in place.
                        imageLoader.loadImage(pic, options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View loadingView) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
                                photo.setImageBitmap(Utils.toRoundBitmap(loadedImage));
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View loadingView) {
                            }
                        });
                    } else {
                        // Without a picture, a linkSex of "男" selects bg_photo_nan_default and any
                        // other value selects bg_photo_nv_default. Both are decoded with opt.
                        if ("男".equals(contact.get("linkSex"))) {
                            photo.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources()
                                    .openRawResource(R.drawable.bg_photo_nan_default), null, opt)));
                        } else {
                            photo.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources()
                                    .openRawResource(R.drawable.bg_photo_nv_default), null, opt)));
                        }
                    }
                } else {
                    // Contacts missing from the database get a fixed drawable for these specific
                    // ids, or bg_photo_nan_default otherwise. This branch sets the background
                    // rather than the image bitmap.
                    if ("95500".equals(linkIDs)) {
                        photo.setBackgroundResource(R.drawable.ic_95500);
                    } else if ("BOTTLE".equals(linkIDs)) {
                        photo.setBackgroundResource(R.drawable.drift_bottle);
                    } else if ("TBWARN".equals(linkIDs)) {
                        photo.setBackgroundResource(R.drawable.kehuwanliu);
                    } else {
                        photo.setBackgroundResource(R.drawable.bg_photo_nan_default);
                    }
                }

                break;

            case AppConstants.MESSAGE_TYPE_TO:// for send message
                // In sent rows the text bubble is a TextView. The sendError icon carries the
                // position so that resendListener knows which message to send again.
                view = mInflater.inflate(R.layout.adapter_chat_right, null);
                TextView toMessageTv = (TextView) view.findViewById(R.id.tv_chatcontent);
                toMessageTv.setOnLongClickListener(longClickListener);
                toMessageTv.setOnTouchListener(doubleTapListener);
                toMessageTv.setTag(position);
                view.findViewById(R.id.sendError).setOnClickListener(resendListener);
                view.findViewById(R.id.sendError).setTag(position);
                ImageView sendImage = (ImageView) view.findViewById(R.id.ivSendImage);
                // Tapping a sent image opens SavePhotoActivity with its local path, through
                // pictureListener.
                sendImage.setOnClickListener(pictureListener);
                sendImage.setOnLongClickListener(longClickListener);
                sendImage.setTag(position);
                if (AppConstants.MESSAGE_TYPE_LOCATION.equals(message.get("messageType"))) {
                    toMessageTv.setVisibility(View.GONE);
                    view.findViewById(R.id.llVoice).setVisibility(View.GONE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.VISIBLE);
                    TextView toLocationTv = (TextView) view.findViewById(R.id.tv_location);
                    view.findViewById(R.id.llImage).setVisibility(View.GONE);
                    if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                        toLocationTv.setText((String) message.get("body"));
                    } else {
                        toLocationTv.setText((String) message.get("messageTxt"));
                    }
                    view.findViewById(R.id.chatlocation).setTag(position);
                    view.findViewById(R.id.chatlocation).setOnClickListener(locationListener);
                } else if (AppConstants.MESSAGE_TYPE_FILE.equals(message.get("messageType"))) {

                } else if (AppConstants.MESSAGE_TYPE_IMAGE.equals(message.get("messageType"))) {
                    view.findViewById(R.id.llImage).setVisibility(View.VISIBLE);
                    toMessageTv.setVisibility(View.GONE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.GONE);
                    view.findViewById(R.id.llVoice).setVisibility(View.GONE);
                    SoftReference<Bitmap> capture = null;
                    if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                        // For sent images the stored value is a local file path. getBitmap scales
                        // it to 200 px high, and a file that cannot be decoded yields null, which
                        // leaves the image view empty.
                        capture = new SoftReference<Bitmap>(getBitmap((String) message.get("body"), 200));
                    } else {
                        capture = new SoftReference<Bitmap>(getBitmap((String) message.get("messageTxt"), 200));
                    }
                    sendImage.setImageBitmap(capture.get());

                } else if (AppConstants.MESSAGE_TYPE_VOICE.equals(message.get("messageType"))) {
                    view.findViewById(R.id.llVoice).setVisibility(View.VISIBLE);
                    toMessageTv.setVisibility(View.GONE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.GONE);
                    view.findViewById(R.id.llImage).setVisibility(View.GONE);
                    TextView tv_voiceTime = (TextView) view.findViewById(R.id.tv_voiceTime);
                    String voiceTime = (String) message.get("voiceLength");
                    if (!TextUtils.isEmpty(voiceTime)) {
                        tv_voiceTime.setText(voiceTime + "\"");

                    }
                    TextView tv_space = (TextView) view.findViewById(R.id.tv_space);
                    String space = "\r\r\r\r\r";
                    int length = TextUtils.isEmpty(voiceTime) ? 0 : Integer.valueOf(voiceTime);
                    for (int i = 0; i < length; i++) {
                        space = space + "\r";
                    }
                    tv_space.setText(space);
                    final ImageView iv = (ImageView) view.findViewById(R.id.ivSendVoice);
                    view.findViewById(R.id.ll_sendVoice).setOnLongClickListener(longClickListener);
                    view.findViewById(R.id.ll_sendVoice).setTag(position);
                    // Sent voice plays the value of messageTxt or body, not the filePath key that
                    // received voice uses.
                    view.findViewById(R.id.ll_sendVoice).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String url;
                            if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                                url = (String) message.get("body");
                            } else {
                                url = (String) message.get("messageTxt");
                            }
                            MediaUtils.getInstance().startPlay(url, iv, AppConstants.MESSAGE_TYPE_TO);
                        }
                    });
                } else {
                    toMessageTv.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.chatlocation).setVisibility(View.GONE);
                    view.findViewById(R.id.llImage).setVisibility(View.GONE);
                    view.findViewById(R.id.llVoice).setVisibility(View.GONE);
                    if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                        SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext, (String) message.get("body"));
                        toMessageTv.setText(spannableString);
                    } else {
                        SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext, (String) message.get("messageTxt"));
                        toMessageTv.setText(spannableString);
                    }
                }

                // 显示自己名字
                TextView toNameTv = (TextView) view.findViewById(R.id.tv_username);
                // Sent rows always show the fixed label "我" instead of a looked-up name.
                toNameTv.setText("我");

                long thisTime1;
                TextView toTimeTv = (TextView) view.findViewById(R.id.tv_time);
                thisTime1 = TextUtils.isEmpty((String) message.get("sendDate")) ? (Long) message.get("timeStamp")
                        : Long.valueOf((String) message.get("sendDate"));
                if (position > 0) {
                    long lastTime;
                    Map<String, Object> tempMsg = mContentList.get(position - 1);
                    lastTime = TextUtils.isEmpty((String) tempMsg.get("sendDate")) ? (Long) tempMsg.get("timeStamp")
                            : Long.valueOf((String) tempMsg.get("sendDate"));

                    if (INTERVAL_TIME > (thisTime1 - lastTime)) {
                        toTimeTv.setVisibility(View.GONE);
                    } else {
                        toTimeTv.setVisibility(View.VISIBLE);
                        toTimeTv.setText(Utils.timeToString(thisTime1));
                    }

                } else {
                    toTimeTv.setVisibility(View.VISIBLE);
                    toTimeTv.setText(Utils.timeToString(thisTime1));
                }

                // 头像
                final ImageView photo1 = (ImageView) view.findViewById(R.id.iv_userhead);
                // Sent avatars come from the shared oprInfo map. When it is null or empty, the
                // layout's default avatar stays.
                if (AppConstants.oprInfo != null && !AppConstants.oprInfo.isEmpty()) {
                    String pic = (String) AppConstants.oprInfo.get("pic");
                    if (!TextUtils.isEmpty(pic)) {
                        imageLoader.loadImage(pic, options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View loadingView) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
                                photo1.setImageBitmap(Utils.toRoundBitmap(loadedImage));
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View loadingView) {
                            }
                        });
                    } else {
                        // oprSex "1" selects bg_photo_nan_default, and any other value selects
                        // bg_photo_nv_default.
                        if ("1".equals(AppConstants.oprInfo.get("oprSex"))) {
                            photo1.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources()
                                    .openRawResource(R.drawable.bg_photo_nan_default), null, opt)));
                        } else {
                            photo1.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources()
                                    .openRawResource(R.drawable.bg_photo_nv_default), null, opt)));
                        }
                    }
                }

                // sendStatus must be an Integer. 110 shows the error icon that can be tapped to
                // resend. 911 and any other value hide both indicators.
                if (110 == (Integer) message.get("sendStatus")) {
                    view.findViewById(R.id.sendError).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                } else if (120 == (Integer) message.get("sendStatus")) {
                    // 120为正在发送，一秒后隐藏进度条
                    view.findViewById(R.id.sendError).setVisibility(View.GONE);
                    view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    // Rewriting the status in the shared map means the next getView for this
                    // message takes the 911 branch and does not schedule the delayed hide again.
                    message.put("sendStatus", 911);
                    // The row view itself rides in msg.obj, so the handler hides the indicators on
                    // this exact view 1000 ms later.
                    Message msg = Message.obtain(handler, 0, view);
                    handler.sendMessageDelayed(msg, 1000);
                } else if (911 == (Integer) message.get("sendStatus")) {
                    view.findViewById(R.id.sendError).setVisibility(View.GONE);
                    view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                } else {
                    // 其他状态,隐藏提示
                    view.findViewById(R.id.sendError).setVisibility(View.GONE);
                    view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                }
                break;

        }

        return view;
    }
    
    // 触摸监听
    View.OnTouchListener doubleTapListener = new View.OnTouchListener() {

        // Counts ACTION_DOWN events on a text bubble. A second press within 1000 ms of the first
        // counts as a double tap and shows the full text in a TextDialog. After the second press,
        // the counter and both times reset to zero, so the next press starts a new pair. The
        // counters are adapter fields, so the two presses may fall on different rows, and the text
        // of the second row is shown.
        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final TextDialog textDialog = new TextDialog(mContext);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 每次安下累加一下
                count++;
                // The position tag set in getView locates the message; the text is picked from
                // messageTxt or body just as in the row.
                int position = (Integer) v.getTag();
                final Map<String, Object> message = mContentList.get(position);
                if (count == 1) {
                    // 第一次点击某一个按钮
                    if (textDialog.isShowing()) {
                        textDialog.dismiss();
                    }
                    firClick = System.currentTimeMillis();
                } else if (count == 2) {
                    // 再次点击
                    secClick = System.currentTimeMillis();
                    // 如果两次之间时间点击在1s之间就是双击 否则跳出截至
                    if (secClick - firClick < 1000) {
                        // 此刻是双击事件
                        flage++;
                        if (textDialog.isShowing()) {
                            textDialog.dismiss();
                        } else {
                            String localContent;
                            if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                                localContent = (String) message.get("body");
                            } else {
                                localContent = (String) message.get("messageTxt");
                            }
                            textDialog.show();
                            SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext,
                                    localContent);
                            textDialog.changeText.setText(spannableString);
                            textDialog.setAboveListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (textDialog.isShowing()) {
                                        textDialog.dismiss();
                                    }
                                }
                            });

                        }

                    } else {
                        // 将上一次单次点击的dialog去掉
                        if (textDialog.isShowing()) {
                            textDialog.dismiss();
                        }
                    }
                    // The reset runs whether or not the pair was fast enough, so a slow second
                    // press is not treated as the first press of a new pair.
                    count = 0;
                    firClick = 0;
                    secClick = 0;

                }
            }

            // Returning false leaves the event unconsumed, so the long-press listener on the same
            // view still receives the press.
            return false;
        }
    };

    // 调用系统的popupWindow
    View.OnClickListener pictureLis = new View.OnClickListener() {
        // A tap more than 500 ms after the recorded LAST_TIME only records the time and clears
        // isBig. A tap within that window builds a popup with the message text and shows it when
        // isBig is false, or dismisses it and clears the flag when isBig is true. LAST_TIME is not
        // updated inside the window, so every tap within 500 ms of the recorded one takes the
        // popup branch.
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            final Map<String, Object> message = mContentList.get(position);
            String localContent;

            if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                localContent = (String) message.get("body");
            } else {
                localContent = (String) message.get("messageTxt");
            }
            final String content = localContent;

            // 获得layout resource xml的view对象
            View views = LayoutInflater.from(mContext).inflate(R.layout.chat_text_change, null);
            final TextView changeText = (TextView) views.findViewById(R.id.changeText);
            changeText.setText(content);
            DisplayMetrics dm = new DisplayMetrics();

            if (System.currentTimeMillis() - LAST_TIME > 500) {
                LAST_TIME = System.currentTimeMillis();
                isBig = false;

            } else {
                // 第一参数是layout resource ,第二、第三是宽高
                final PopupWindow popupWindow = new PopupWindow(views, 0, 0);
                popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                // 设置背景，在show之前调用
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                // 设置点击ＰopupWindow外面就消失
                popupWindow.setOutsideTouchable(true);
                // 这个就是touch事件，这个事件里面如果返回true就不会让其他事情执行
                popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Outside touches dismiss a showing popup. Returning false still lets the
                        // popup handle the event in its usual way.
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            if (popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }

                        }
                        return false;
                    }
                });

                if (isBig) {
                    // 说明这个正在显示
                    popupWindow.dismiss();
                    isBig = false;
                } else {
                    // 显示下面的
                    popupWindow.showAsDropDown(views);
                    isBig = true;
                }
            }
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            // The position is read once when the press starts, and both delete paths below remove
            // that index from the list.
            final int index = (Integer) v.getTag();
            final Map<String, Object> message = mContentList.get(index);
            boolean result = false;
            String localUser;
            String user;
            // The owner id and the content are paired by the same test: an empty messageTxt means
            // user and body, otherwise linkIDs and messageTxt. The database delete matches on
            // both.
            if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                localUser = (String) message.get("user");
            } else {
                localUser = (String) message.get("linkIDs");
            }
            user = localUser;

            String localContent;

            if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                localContent = (String) message.get("body");
            } else {
                localContent = (String) message.get("messageTxt");
            }
            final String content = localContent;

            final ListDialog dialog = new ListDialog(mContext);

            dialog.setTitle("提示");
            // Image and voice messages get only a delete entry, while everything else also gets a
            // copy entry first, so the item indexes differ between the two menus.
            if ((AppConstants.MESSAGE_TYPE_IMAGE.equals(message.get("messageType")) || AppConstants.MESSAGE_TYPE_VOICE.equals(message.get("messageType")))) {
                dialog.setItems(new String[] { "删除消息" });
                dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int posi, long id) {
                        switch (posi) {
                            case 0:
                                // 数据库删除数据
                                DBUtils.getInstance(mContext).deleteHistoryInfo(user, content, Utils.getOprId(mContext));

                                Log.e("index===============", index + "");

                                // The map is removed after the database row so the adapter redraws
                                // without it. The shifted rows get new position tags when getView
                                // rebuilds them.
                                mContentList.remove(index);
                                notifyDataSetChanged();

                                // If the last message is gone, the whole conversation record is
                                // deleted.
                                if (mContentList.size() == 0) {
                                    DBUtils.getInstance(mContext).deleteConversation(user);
                                } else {
                                    // The conversation summary changes only when the removed item
                                    // was the newest. With five items, deleting index 4 leaves a
                                    // size of 4, which equals the index, so item 3 becomes the
                                    // summary; deleting index 2 leaves the summary alone.
                                    if (index == mContentList.size()) {
                                        Map<String, Object> last = mContentList.get(index - 1);
                                        String bodyMsg = (String) (TextUtils.isEmpty((String) last.get("messageTxt")) ? last.get("body") : last.get("messageTxt"));
                                        DBUtils.getInstance(mContext).updateConversationBody(user, bodyMsg,
                                                Utils.getOprId(mContext));
                                    }
                                }

                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }

                });
                dialog.show();
                // Returning false for image and voice rows leaves the long press unconsumed, so
                // the view may still run its click action once the press ends. The text branch
                // returns true to consume it.
                result = false;

            } else {
                dialog.setItems(new String[] { "复制内容", "删除消息" });
                dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int posi, long id) {
                        switch (posi) {
                            case 0:
                                // 复制内容
                                Utils.copy(content, mContext);
                                break;
                            case 1:
                                // 数据库删除数据
                                DBUtils.getInstance(mContext).deleteHistoryInfo(user, content, Utils.getOprId(mContext));

                                mContentList.remove(index);
                                notifyDataSetChanged();

                                if (mContentList.size() == 0) {
                                    DBUtils.getInstance(mContext).deleteConversation(user);
                                } else {
                                    if (index == mContentList.size()) {
                                        Map<String, Object> last = mContentList.get(index - 1);
                                        String bodyMsg = (String) (TextUtils.isEmpty((String) last.get("messageTxt")) ? last.get("body") : last.get("messageTxt"));
                                        DBUtils.getInstance(mContext).updateConversationBody(user, bodyMsg,
                                                Utils.getOprId(mContext));
                                    }
                                }

                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }

                });
                dialog.show();
                result = true;
            }
            return result;
        }
    };

    /**
     * Asks for confirmation before resending. The message is looked up when the left button is
     * pressed, and the work is handed to ChatActivity by type, with text as the fallback. mContext
     * must be a ChatActivity, or the cast fails.
     */
    View.OnClickListener resendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final Integer position = (Integer) v.getTag();
            final CustomDialog dialog = new CustomDialog(mContext);
            dialog.setTitle("提示");
            dialog.setContent("确认重发该消息？");
            dialog.setLeftListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Map<String, Object> message = mContentList.get(position);
                    if (AppConstants.MESSAGE_TYPE_IMAGE.equals(message.get("messageType"))) {
                        // 重发图片消息
                        ((ChatActivity) mContext).reSendPhoto(position);
                    } else if (AppConstants.MESSAGE_TYPE_VOICE.equals(message.get("messageType"))) {
                        // 重发语音消息
                        ((ChatActivity) mContext).resendVoice(position);
                    } else {
                        // 重发文字消息
                        ((ChatActivity) mContext).resendMessage(position);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();

        }
    };
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the adapter. It takes the row view from msg.obj and hides both send indicators.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View convertView = (View) msg.obj;
            convertView.findViewById(R.id.sendError).setVisibility(View.GONE);
            convertView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Opens SavePhotoActivity for a sent image, passing the local path under imagePath.
     */
    private View.OnClickListener pictureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Map<String, Object> message = mContentList.get(position);

            String content;

            if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                content = (String) message.get("body");
            } else {
                content = (String) message.get("messageTxt");
            }
            Intent intent = new Intent(mContext, SavePhotoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("imagePath", content);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    };
    /**
     * Opens SavePhotoActivity for a received image, passing the part after "|" as imageUrl. For
     * "a|b" that is b, and a value without "|" fails on the index.
     */
    private View.OnClickListener loadImageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            Map<String, Object> message = mContentList.get(position);
            String content;
            if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                content = ((String) message.get("body")).split("\\|")[1];
            } else {
                content = ((String) message.get("messageTxt")).split("\\|")[1];
            }

            Intent intent = new Intent(mContext, SavePhotoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("imageUrl", content);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    };

    /**
     * Opens MapActivity only when the message has a location value of the form
     * "latitude,longitude". For "31.2,121.5" this passes "31.2" and "121.5" as separate strings. A
     * value without a comma fails on the second index, and an empty one does nothing.
     */
    private View.OnClickListener locationListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            /*** 传递String类型的数据到地图进行解析 **/
            Integer position = (Integer) v.getTag();
            Map<String, Object> message = mContentList.get(position);
            int msgType = (Integer) message.get("msgType");
            String locMsg = (String) message.get("location");
            logger.d("location = " + locMsg);
            if (!TextUtils.isEmpty(locMsg)) {
                Intent intent = new Intent(mContext, MapActivity.class);
                // REORDER_TO_FRONT brings an existing MapActivity instance to the front instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("from", "from_chat");
                String locLatitude = locMsg.split(",")[0];
                String locLongitude = locMsg.split(",")[1];
                intent.putExtra("locLatitude", locLatitude);
                intent.putExtra("locLongitude", locLongitude);
                // msgType tells the map whether the location was received or sent; the text of
                // messageTxt or body goes along as the address.
                intent.putExtra("msgType", msgType);
                if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                    intent.putExtra("locAddr", (String) message.get("body"));
                } else {
                    intent.putExtra("locAddr", (String) message.get("messageTxt"));
                }

                mContext.startActivity(intent);
            }

        }
    };

    private View.OnClickListener fileDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing happens past a toast when no SD card is detected.
            if (!Utils.checkSDCard()) {
                Toast.makeText(mContext, "未检测到SD卡", Toast.LENGTH_LONG).show();
                return;
            }

            Integer position = (Integer) v.getTag();
            Map<String, Object> message = mContentList.get(position);
            if (TextUtils.isEmpty((String) message.get("messageTxt"))) {
                downloadUrl = (String) message.get("body");
            } else {
                downloadUrl = (String) message.get("messageTxt");
            }
            // 读取下载缓存
            SharedPreferences sp = mContext.getSharedPreferences("jst_download", Context.MODE_PRIVATE);
            // The cache maps each download URL to the path it was saved to. A path that is
            // recorded but whose file has been deleted falls through to downloading again.
            String path = sp.getString(downloadUrl, "");
            File file = new File(path);
            if (!TextUtils.isEmpty(path) && file.exists()) {
                Utils.openFile(mContext, file);
            } else {
                final CustomDialog dialog = new CustomDialog(mContext);
                dialog.setTitle("提示");
                // fileSize is parsed twice: as a long for progress and as an int for the prompt.
                // Integer division truncates the prompt value, so 204,800 shows as 200KB and
                // anything under 1,024 shows as 0KB.
                final long fileSize = TextUtils.isEmpty((String) message.get("fileSize")) ? 0 : Long.valueOf((String) message.get("fileSize"));
                String size = "";
                if (!TextUtils.isEmpty((String) message.get("fileSize"))) {
                    size += Integer.valueOf((String) message.get("fileSize")) / 1024;
                }
                dialog.setContent("是否下载\"" + (String) message.get("fileName") + "\"到SD卡,大小为" + size + "KB ?");
                dialog.setLeftListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The progress dialog cannot be dismissed with the back key; only its Stop
                        // button, which stops httpHandler, or the end of the download closes it.
                        m_pDialog = new ProgressDialog(mContext);
                        // 设置进度条风格，风格为长形
                        m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // 设置ProgressDialog 标题
                        m_pDialog.setTitle("提示");
                        // 设置ProgressDialog 提示信息
                        m_pDialog.setMessage("");
                        m_pDialog.setProgress(100);
                        // 设置ProgressDialog 的进度条是否不明确
                        m_pDialog.setIndeterminate(false);
                        // 设置ProgressDialog 是否可以按退回键取消
                        m_pDialog.setCancelable(false);
                        // 设置ProgressDialog 取消按钮
                        m_pDialog.setButton("停止", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (null != httpHandler) {
                                    // 取消下载
                                    httpHandler.stop();
                                }
                            }
                        });
                        // 显示ProgressDialog
                        m_pDialog.show();

                        // The target path comes from the message's fileName. A name whose
                        // canonical path resolves outside FILE_DOWNLOAD_PATH, such as one
                        // containing "../", ends here with a failure toast before any request is
                        // made.
                        final String filePath = AppConstants.FILE_DOWNLOAD_PATH + (String) message.get("fileName");
                        if (!isInDownloadFolder(filePath)) {
                            m_pDialog.dismiss();
                            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        logger.d("download fileName = " + filePath);
                        logger.d("downloadUrl = " + downloadUrl);
                        HttpUtils http = new HttpUtils();
                        // The returned handler is kept in the field so that the Stop button can
                        // halt this download.
                        httpHandler = http.download(downloadUrl, filePath, false, false, new RequestCallBack<File>() {

                            // 开始
                            @Override
                            public void onStart() {
                                m_pDialog.setMessage("正在连接...");

                            }

                            // 过程
                            @Override
                            public void onLoading(long total, long current) {
                                logger.d("file total = " + total + " current = " + current);
                                m_pDialog.setMessage("正在下载:" + current + "/" + fileSize);
                                // Progress is measured against the size in the message, not the
                                // total reported by the download. 51,200 of 204,800 gives 25.
                                // Without a size the bar stays at 0. The product is computed in
                                // long arithmetic.
                                int progress = fileSize > 0 ? (int) (current * 100 / fileSize) : 0;
                                m_pDialog.setProgress(progress);
                            }

                            // 下载成功
                            @Override
                            public void onSuccess(File result) {
                                // On success, the downloaded file is opened right away and then
                                // recorded under downloadUrl, so the next tap on this message
                                // opens it without downloading.
                                m_pDialog.dismiss();

                                Toast.makeText(mContext, "下载完成", Toast.LENGTH_SHORT).show();
                                Utils.openFile(mContext, result);

                                SharedPreferences sp = mContext.getSharedPreferences("jst_download", Context.MODE_PRIVATE);
                                // The cache is written only after success, so failed or stopped
                                // downloads leave no entry and are offered again.
                                sp.edit().putString(downloadUrl, filePath).commit();

                            }

                            // 下载失败
                            @Override
                            public void onFailure(HttpException error, String msg) {
                                m_pDialog.dismiss();
                                Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                dialog.show();
            }
        }
    };
    /**
     * Opens WebActivity on finger release with the message's content and linkNames. Returning true
     * for every event consumes all touches, so the WebView itself neither scrolls nor follows
     * links.
     */
    View.OnTouchListener webListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                Integer position = (Integer) v.getTag();
                Map<String, Object> message = mContentList.get(position);
                String contentUrl = (String) message.get("content");
                String title = (String) message.get("linkNames");
                Intent intent = new Intent();
                intent.putExtra("title", title);
                intent.putExtra("content", contentUrl);
                intent.setClass(mContext, WebActivity.class);
                mContext.startActivity(intent);}

            return true;
        }
    };

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The base gets a
     * trailing separator so that a sibling such as "Download2" does not pass as being inside
     * "Download". Any IOException while resolving counts as outside.
     */
    private static boolean isInDownloadFolder(String filePath) {
        try {
            String base = new File(AppConstants.FILE_DOWNLOAD_PATH).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

	    /**
	     * Decodes the whole file, then scales it uniformly so that its height equals screenHight.
	     * An 800 × 600 image at 200 is scaled by 1/3 to about 267 × 200. It returns null when the
	     * file cannot be decoded, and the last argument turns on filtering for a smoother result.
	     */
	    public static Bitmap getBitmap(String path, int screenHight) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null)
            return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Log.e("jj", "图片宽度" + w + ",screenHight=" + screenHight);
        Matrix matrix = new Matrix();
        float scaleHeight = ((float) screenHight / h);
        matrix.postScale(scaleHeight, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

}
