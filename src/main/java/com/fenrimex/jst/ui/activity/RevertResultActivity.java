/*
 * Shows the outcome of a policy's first callback visit and, when present, of a follow-up visit,
 * and lets the operator ask for another visit. setupData fills every field from the intent extras
 * and reads the operator id from shared preferences. The request button calls NetUtils.revert with
 * revertHandler, which decodes the JSON reply and, depending on msg.arg1, either redraws the same
 * fields from the reply or disables the button and shows a notice. A red result text opens a
 * dialog with its stored reason. The BaseActivity request hooks here are empty.
 */
package com.fenrimex.jst.ui.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.dialog.ConfirmDialog;
import com.fenrimex.jst.utils.JsonParser;

import java.util.HashMap;

public class RevertResultActivity extends BaseActivity {
	
    private String policyno;
    private String classCode;
    private String className;
    private String ownerName;
    private String personId;
    private String opDate;
    private String oprCode;

    private LinearLayout llRevertAgin;

    private  String firstReason;
    private  String againReason;

    /**
     * Code of the first visit result. It is sent with every follow-up request and is replaced when
     * a reply of type http_getRevertResult_id arrives.
     */
    private  String firstResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_revert_result);
	}

	@Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.policyFirstResult:
                // Reachable only for a result other than 1, since only then is this listener set.
                // Shows the reason kept from the extras or from the last reply.
                showDialog(firstReason);
                break;
            case R.id.policyAgainResult:
                showDialog(againReason);
                break;
            case R.id.btn_revert_again:
                // oprCode is read from preferences at the end of setupData, so that method must
                // have run first. The reply is handled by revertHandler, not setupRequest.
                NetUtils.revert(mContext,personId,firstResult,oprCode,revertHandler);
                break;

        }
    }
	@Override
	protected void setupView() {
		setupTopBaseView("回访结果",true);
        llRevertAgin = (LinearLayout)findViewById(R.id.llRevertAgin);
        findViewById(R.id.btn_revert_again).setOnClickListener(this);
	}

	@Override
	protected void setupData() {
        Bundle data = getIntent().getExtras();
        policyno = data.getString("policyno");
        classCode = data.getString("classCode");
        className = data.getString("className");
        ownerName = data.getString("ownerName");
        personId = data.getString("personId");
        opDate = data.getString("opDate");

        firstResult = data.getString("visit_result");
        TextView tvpolicyFirstResult = (TextView)findViewById(R.id.policyFirstResult);
        // Any code other than 1, null included, is shown in red and made tappable to reveal its
        // reason. A successful result stays plain and does nothing when tapped.
        if(!"1".equals(firstResult)){
            tvpolicyFirstResult.setTextColor(Color.RED);
            tvpolicyFirstResult.setOnClickListener(this);
        }
        tvpolicyFirstResult.setText(reason(firstResult));
        ((TextView)findViewById(R.id.policyFirstProductDate)).setText(data.getString("visit_create_time"));
        ((TextView)findViewById(R.id.policyFirstDoneDate)).setText(data.getString("visit_finish_time"));
        firstReason = data.getString("visit_reason");

        String isShowRecall = data.getString("isShowRecall");
        // The button is made visible here only when the extras say so; otherwise its visibility is
        // whatever the layout gives it.
        if ("1".equals(isShowRecall)) {
            findViewById(R.id.btn_revert_again).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_revert_again).setOnClickListener(this);
        }

        String againResult = data.getString("add_visit_result");
        // A null or empty follow-up result hides the whole follow-up section.
        if(TextUtils.isEmpty(againResult)){
            llRevertAgin.setVisibility(View.GONE);
        }else{
            TextView tvpolicyAgainResult = (TextView)findViewById(R.id.policyAgainResult);
            if(!"1".equals(againResult)){
                tvpolicyAgainResult.setTextColor(Color.RED);
                tvpolicyAgainResult.setOnClickListener(this);
            }
            tvpolicyAgainResult.setText(reason(againResult));
            ((TextView)findViewById(R.id.policyAgainProduceDate)).setText(data.getString("add_visit_create_time"));
            ((TextView)findViewById(R.id.policyAgainDoneDate)).setText(data.getString("add_visit_finish_time"));
            againReason = data.getString("add_visit_reason");
        }


        ((TextView)findViewById(R.id.policyno)).setText(policyno.substring(0,4)+"*"+policyno.substring(policyno.length()-4,policyno.length()));
		((TextView)findViewById(R.id.policyname)).setText(className);
		((TextView)findViewById(R.id.customerName)).setText(ownerName);
		((TextView)findViewById(R.id.policyDate)).setText(opDate);
        // Private preferences file jst_setting. A missing oprId yields an empty string, which is
        // then sent as-is.
        SharedPreferences settings = getSharedPreferences("jst_setting", MODE_PRIVATE);
        oprCode = settings.getString("oprId","");
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

    /**
     * Created with the no-argument constructor while the activity is constructed, so messages are
     * handled on that thread's looper, the main one, and may touch views. msg.arg1 names the
     * request the reply belongs to, and msg.obj carries the raw response text; an empty text is
     * ignored.
     */
    protected Handler revertHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            HashMap<String, Object> data = null;
            String result = msg.obj.toString();
            if(!TextUtils.isEmpty(result)) {
                data = (HashMap<String, Object>) JsonParser.decode(result);
                switch (msg.arg1) {
                    case NetUtils.http_getRevertResult_id:
                        // A reply that decodes to null is ignored.
                        if (data != null) {
                            String code = (String) data.get("rescode");
                            // Code 9999 ends the screen, because that dialog finishes the activity
                            // when dismissed. Any other code redraws the same fields as setupData,
                            // now taken from the reply.
                            if("9999".equals(code)){
                                showDialogs((String) data.get("rescode_reason"));
                            }else {
                                String visit_result = (String) data.get("visit_result");
                                // Stored so that a later follow-up request sends the refreshed
                                // result.
                                firstResult = visit_result;
                                TextView tvpolicyFirstResult = (TextView) findViewById(R.id.policyFirstResult);
                                if (!"1".equals(visit_result)) {
                                    tvpolicyFirstResult.setTextColor(Color.RED);
                                    tvpolicyFirstResult.setOnClickListener(RevertResultActivity.this);
                                }
                                tvpolicyFirstResult.setText(reason(visit_result));
                                ((TextView) findViewById(R.id.policyFirstProductDate)).setText((String) data.get("visit_create_time"));
                                ((TextView) findViewById(R.id.policyFirstDoneDate)).setText((String) data.get("visit_finish_time"));
                                firstReason = (String) data.get("visit_reason");
                                String isShowRecall = (String) data.get("isShowRecall");
                                if ("1".equals(isShowRecall)) {
                                    findViewById(R.id.btn_revert_again).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btn_revert_again).setOnClickListener(RevertResultActivity.this);
                                }
                                String againResult = (String) data.get("add_visit_result");
                                if (TextUtils.isEmpty(againResult)) {
                                    llRevertAgin.setVisibility(View.GONE);
                                } else {
                                    TextView tvpolicyAgainResult = (TextView) findViewById(R.id.policyAgainResult);
                                    if (!"1".equals(againResult)) {
                                        tvpolicyAgainResult.setTextColor(Color.RED);
                                        tvpolicyAgainResult.setOnClickListener(RevertResultActivity.this);
                                    }
                                    tvpolicyAgainResult.setText(reason(againResult));
                                    ((TextView) findViewById(R.id.policyAgainProduceDate)).setText((String) data.get("add_visit_create_time"));
                                    ((TextView) findViewById(R.id.policyAgainDoneDate)).setText((String) data.get("add_visit_finish_time"));
                                    againReason = (String) data.get("add_visit_reason");
                                }
                            }
                        }
                        break;
                    case NetUtils.http_revert_id:
                        if (data != null) {
                            String rescode = (String) data.get("rescode");
                            // On 0000 the button is greyed and made non-clickable, and the notice
                            // says when the visit will be arranged: during working hours, 8:30 to
                            // 20:30, or otherwise on the next working day. Any other code shows
                            // the server's reason instead.
                            if ("0000".equals(rescode)) {
                                findViewById(R.id.btn_revert_again).setBackgroundResource(R.drawable.round_gray_btn);
                                findViewById(R.id.btn_revert_again).setClickable(false);
                                showDialog("尊敬的业务伙伴，您好：如果您是在工作时间的8:30—20:30触发补访，我们将尽快安排人员进行回访。" +
                                        "如果您是非工作时间触发补访，我们将在第二天工作时间安排人员进行回访。");

                            } else {
                                showDialog((String) data.get("rescode_reason"));
                            }
                        }
                        break;
                }
            }
        }
    };

	/**
	 * Left empty; replies for this screen arrive through revertHandler instead.
	 */
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
	}

    /**
     * Same as showDialog, except that dismissing it also finishes the activity.
     */
    private void showDialogs(String message) {
        final ConfirmDialog dialog = new ConfirmDialog(mContext);
        dialog.setContent(message);
        dialog.setLeftListener(new View.OnClickListener(){
            public void onClick(View view){
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void showDialog(String message){
        final ConfirmDialog dialog = new ConfirmDialog(mContext);
        dialog.setContent(message);
        dialog.setLeftListener(new View.OnClickListener(){
            public void onClick(View view){
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Maps a visit result code to its label: 1 success, 2 problem case, 3 unsuccessful, 4
     * cancelled, 5 awaiting visit, 0 no visit needed. Any other value, null included, falls back
     * to the awaiting-visit label, so 5 and an unknown code look the same. Example: "3" returns
     * the unsuccessful label.
     */
    private String reason(String reason){
        if("2".equals(reason))
            return "问题件";
        if("1".equals(reason))
            return "成功件";
        if("3".equals(reason))
            return "不成功件";
        if("4".equals(reason))
            return "取消件";
        if("5".equals(reason))
            return "待回访";
        if("0".equals(reason))
            return "无需回访";

        return "待回访";
    }

}
