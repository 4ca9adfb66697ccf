/*
 * Builds the 知音 tab screen, a set of entry buttons whose taps open other screens, send a request,
 * or show a coming-soon toast. Two buttons call the server first: the task box button fetches the
 * operator's task list, and the commission button asks for the operator id in a BrokerageDialog
 * before querying job grade data. Both requests report to requestHandler, which decodes the JSON,
 * checks rescode and forwards successful maps to setupRequest. There, the request id decides which
 * screen opens and with what data. The static task lists and AppConstants.cus_TBWARN are
 * class-level state, and the two red dots mirror that flag.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.sortlistview.SortModel;
import com.fenrimex.jst.ui.dialog.BrokerageDialog;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一级页面 “知音”
 *
 */
public class FeatureActivity extends BaseActivity {
    /**
     * Static fields live for the whole process and can be reached from any class; bottleList and
     * bottleIdList are rebuilt on each non-empty task list response.
     */
    public static ArrayList<SortModel> sourceDateList = new ArrayList<SortModel>();
    public static List<Bottle> bottleList = new ArrayList<Bottle>();
    public static List<String> bottleIdList = new ArrayList<String>();//任务箱任务id列表

    private Intent intent;
    /**
     * Set from the "jst_setting" preferences in setupData, and sent with the task list request; an
     * absent key yields an empty string.
     */
    private String oprId;//代表员工工号
    public static ArrayList<Map<String, Object>> contentList = new ArrayList<Map<String, Object>>();
    /**
     * Two red-dot images whose visibility is kept in step with AppConstants.cus_TBWARN.
     */
    public ImageView reddot,reddotBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_feature);

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; a registered id with no case here, such as feature_ydkq, falls to
        // default and shows the coming-soon toast.
        switch (v.getId()) {
            case R.id.feature_bdbl:
                // Most entries use REORDER_TO_FRONT, so an existing instance of the target
                // activity is brought forward, together with a right-to-left slide transition.
                intent = new Intent(this, CustomerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
                break;

            case R.id.feature_khtz:
                startActivity(new Intent(this, SelectCustomersActivity.class));
                break;

            case R.id.feature_hfjg:
                intent = new Intent(this, RevertPolicyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
                break;

            case R.id.feature_piaoliuping:
                // No screen opens here; which one opens depends on whether the returned list is
                // empty, as decided in setupRequest.
                NetUtils.getTaskListRequest(mContext, oprId, requestHandler);
                break;

            case R.id.feature_yjcx:
                // The dialog's input field is a static member of BrokerageDialog and is read
                // directly by the listeners below.
                final BrokerageDialog dialog = new BrokerageDialog(this, R.style.noTitle);
                dialog.setBtn1OnclickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String editString = BrokerageDialog.edit_dialog_content.getText().toString();
                        // The typed text must equal the stored operator id ignoring case, e.g.
                        // "ab123" matches "AB123"; only then is the job code query sent with the
                        // typed text, otherwise the field is cleared for another try.
                        if (editString.equalsIgnoreCase(Utils.getOprId(mContext))) {
                            dialog.dismiss();
                            NetUtils.jobCodeQueryRequest(mContext, BrokerageDialog.edit_dialog_content.getText().toString(), requestHandler);
                        } else {
                            showMsg("员工号错误,请重新输入");
                            BrokerageDialog.edit_dialog_content.setText("");
                        }
                    }
                });
                dialog.setBtn2OnclickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Focus is requested after show(), so the input field is active once the dialog is
                // on screen.
                BrokerageDialog.edit_dialog_content.requestFocus();
                break;

            case R.id.feature_khwl:
                intent = new Intent(this, KeHuWanLiuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // Opening this screen clears the shared warning flag and hides both dots right
                // away rather than at the next refresh.
                AppConstants.cus_TBWARN=false;
                reddotBottom.setVisibility(View.INVISIBLE);
                reddot.setVisibility(View.INVISIBLE);
                overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
                break;

            default:
                toast();
                break;
        }
    }

    private void toast() {
        Toast.makeText(mContext, "即将推出，敬请期待！", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void setupView() {
        setupTopBaseView("知音", false);
        setupBottomBaseView(2);

        findViewById(R.id.feature_bdbl).setOnClickListener(this);
        findViewById(R.id.feature_khtz).setOnClickListener(this);
        findViewById(R.id.feature_hfjg).setOnClickListener(this);
        findViewById(R.id.feature_ydkq).setOnClickListener(this);
        findViewById(R.id.feature_yjcx).setOnClickListener(this);
        findViewById(R.id.feature_piaoliuping).setOnClickListener(this);
        findViewById(R.id.feature_khwl).setOnClickListener(this);

        reddot = (ImageView) findViewById(R.id.reddot);
        reddotBottom= (ImageView) findViewById(R.id.reddotBottom);
        // Both dots start in the state of the shared flag.
        if(!AppConstants.cus_TBWARN){
            reddot.setVisibility(View.INVISIBLE);
            reddotBottom.setVisibility(View.INVISIBLE);
        }else{
            reddot.setVisibility(View.VISIBLE);
            reddotBottom.setVisibility(View.VISIBLE);
        }
    }

    /** Called on resume and for each message that arrives: the entry dot follows a pushed warning as the tab's does. */
    @Override
    public void refreshConversationCount() {
        super.refreshConversationCount();
        reddot.setVisibility(AppConstants.cus_TBWARN ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void setupData() {
        SharedPreferences setting = getSharedPreferences("jst_setting", MODE_PRIVATE);
        oprId = setting.getString("oprId", "");
    }

    @Override
    protected void sendRequest(Handler handler) {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setupRequest(final int what, int requestId, HashMap<String, Object> dataMap) {
        switch (requestId) {
            case NetUtils.http_gettasklist_id:
                logger.d("rod data = " + dataMap);
                ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) dataMap.get("list");
                // A missing or empty "list" opens RodActivity and leaves the static lists as they
                // were.
                if (list == null || list.isEmpty()) {
                    intent = new Intent(FeatureActivity.this, RodActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
                } else {
                    // Empties bottleList and bottleIdList before refilling them, so they hold only
                    // this response's tasks.
                    bottleList.removeAll(bottleList);
                    bottleIdList.removeAll(bottleIdList);
                    //任务箱不为空，将任务数据存到全局变量bottleList里面
                    for (int i = 0; i < list.size(); i++) {
                        Bottle bottle = new Bottle();

                        bottle.setAddress((String) list.get(i).get("address"));
                        bottle.setBottleId((String) list.get(i).get("bottleId"));
                        bottle.setCity((String) list.get(i).get("city"));
                        bottle.setCounty((String) list.get(i).get("county"));
                        bottle.setCustomerId((String) list.get(i).get("customerId"));
                        bottle.setCustomerName((String) list.get(i).get("customerName"));
                        bottle.setCustomerSex((String) list.get(i).get("customerSex"));
                        bottle.setCustomerType((String) list.get(i).get("customerType"));
                        bottle.setInsuretype((String) list.get(i).get("insuretype"));
                        bottle.setProvince((String) list.get(i).get("province"));
                        bottle.setRequirements((String) list.get(i).get("requirements"));
                        bottle.setTaskStatus((String) list.get(i).get("taskStatus"));
                        bottle.setTelephone((String) list.get(i).get("telephone"));
                        bottle.setVisitTheWay((String) list.get(i).get("visitTheWay"));
                        bottle.setRoad((String) list.get(i).get("road"));

                        bottleList.add(bottle);
                        bottleIdList.add((String) list.get(i).get("bottleId"));//任务箱任务id列表
                    }
                    // ServerListActivity opens only after both static lists have been filled.
                    intent = new Intent(FeatureActivity.this, ServerListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
                }
                break;

            case NetUtils.http_jobCodeQuery_id:
                // Job grade response: six string values are read from the decoded map.
                String type = (String) dataMap.get("type");
                String chaType = (String) dataMap.get("chaType");
                String jobCode = (String) dataMap.get("jobCode");
                String jobCodeString = (String) dataMap.get("jobCodeString");
                String joinDate = (String) dataMap.get("joinDate");
                String empNo = (String) dataMap.get("empNo");
                // An empty type means no grade data, so only a message is shown; otherwise all six
                // values are bundled as extras for BrokerageActivity.
                if (type.equals("")) {
                    showMsg("没有查到你的职级信息,请与人管系统联系!");
                } else {
                    // This local intent shadows the field of the same name, so the field keeps its
                    // last value.
                    Intent intent = new Intent(FeatureActivity.this, BrokerageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Bundle b = new Bundle();
                    b.putString("type", type);
                    b.putString("chaType", chaType);
                    b.putString("jobCode", jobCode);
                    b.putString("jobCodeString", jobCodeString);
                    b.putString("joinDate", joinDate);
                    b.putString("empNo", empNo);
                    intent.putExtras(b);
                    startActivity(intent);
                    overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
                }
                break;
        }
    }

    /**
     * 解析请求返回的JSON，成功时交给setupRequest处理
     */
    protected Handler requestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj holds the raw response text; an empty one is ignored without any message.
            String res = msg.obj.toString();// 得到请求结果JSON串
            if (!TextUtils.isEmpty(res)) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> dataMap = (HashMap<String, Object>) JsonParser.decode(res);
                // A null result means the text did not decode to a map.
                if (dataMap == null) {
                    showMsg("服务器返回数据格式有误！");
                } else {
                    String resultCodeStr = (String) dataMap.get("rescode");// 取“rescode”字段值
                    // Only rescode "0000" reaches setupRequest, with msg.arg1 used as the request
                    // id that selects the case there; any other code, a missing one included,
                    // shows a generic failure message.
                    if ("0000".equals(resultCodeStr)) {
                        setupRequest(msg.what, msg.arg1, dataMap);
                    } else {
                        showMsg("失败或没查询到数据");
                    }
                }
            }
        }
    };
}
