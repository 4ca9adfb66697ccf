/*
 * Lets the user search for people by a query with its spaces removed, then open either an existing
 * contact's details or the add screen for the chosen result. The query goes to NetUtils.search
 * together with the operator id from Utils and requestHandler. setupRequest takes the "opr_list"
 * list of maps, keeps it in contentList and binds it to the list view through SearchAdapter. A row
 * tap looks up its linkCode in db and starts one of two screens for a result. When the add screen
 * reports ContactAndAddActivity.RESULT_CODE_SEARHACTIVITY, its data is passed back to this
 * screen's caller and this screen closes.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.adapter.SearchAdapter;
import com.fenrimex.jst.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    /**
     * Used as the request code for both the details screen and the add screen, so onActivityResult
     * tells them apart only by the result code.
     */
    public static final int REQUEST_CODE_TO_ADDLINKMANACTIVITY = 2001;
    public static final int RESULT_CODE_TO_CONTACTACTIVITY = 2002;
    private ListView mListView;
    private EditText searchEdit;
    /**
     * Null until the first non-empty search, and replaced by each later one. Rows only exist once
     * an adapter is set, so onItemClick sees it non-null.
     */
    private ArrayList<Map<String,Object>> contentList;

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("test", "SearchActivity requestCode="+requestCode+",resultCode= "+resultCode);
        // 1004 is the result code returned by AddLinkmanActivity after a contact was added
        if(requestCode == REQUEST_CODE_TO_ADDLINKMANACTIVITY && resultCode==ContactAndAddActivity.RESULT_CODE_SEARHACTIVITY) {
            Log.d("test", "SearchActivity  requestCode");
            // The add screen's data intent goes to the caller unchanged, under this screen's own
            // result code.
            setResult(RESULT_CODE_TO_CONTACTACTIVITY,data);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_search);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search_btn:
                // Removes every space, not only the outer ones: " ab c " becomes "abc". A query of
                // only spaces becomes "" and is rejected below with no request sent.
                String input=searchEdit.getText().toString().replace(" ","");
                if(TextUtils.isEmpty(input)){
                    showMsg("输入不能为空");
                    break;
                }
                NetUtils.search(mContext, input, Utils.getOprId(mContext),"1", requestHandler);
                break;
        }
    }

    @Override
    protected void setupView() {
        setupTopBaseView("添加联系人", true);
        mListView=(ListView)this.findViewById(R.id.search_list);
        mListView.setOnItemClickListener(this);
        this.findViewById(R.id.search_btn).setOnClickListener(this);
        searchEdit=(EditText)this.findViewById(R.id.search_edit);
    }

    @Override
    protected void setupData() {

    }

    @Override
    protected void sendRequest(Handler requestHandler) {

    }

    @Override
    protected void setupRequest( int what,int requestId,HashMap<String, Object> result) {
        // Replaces the previous results. A missing or empty "opr_list" leaves the list view and
        // contentList as they were and shows a message instead.
        ArrayList<Map<String,Object>> list=(ArrayList<Map<String,Object>>)result.get("opr_list");
        if (list!=null&&!list.isEmpty()) {
            // The adapter is built over this same list, so a list position maps directly to an
            // index here.
            contentList=list;
            mListView.setAdapter(new SearchAdapter(mContext, contentList));
        } else {
            showMsg("未搜索到相关结果");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes contentList directly, which holds only while the adapter still shows
        // this list.
        Map<String,Object> contact=contentList.get(position);
        Intent intent;
        if(contact!=null) {
            // Each field is cast to String, so a value of another type throws ClassCastException;
            // a missing key gives null, which is passed on as is.
            String linkName = (String)contact.get("linkName");
            String pic = (String)contact.get("pic");
            String linkSex = (String)contact.get("linkSex");
            String linkCode = (String)contact.get("linkCode");
            String linkTel = (String)contact.get("linkTel");
            String linkCompanyName = (String)contact.get("linkCompanyName");
            // A non-empty map means this code is already a contact (not only a group member), so
            // the details screen opens instead of the add screen.
            Map<String, Object> friendMap = db.queryContactById(linkCode,false);
            if(friendMap!=null&&friendMap.size()>0) {
                intent = new Intent(mContext,ContactInfoActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the target screen forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("string_param", "from_contact");
                // The details screen gets only the code; every other field is sent only on the add
                // path.
                intent.putExtra("string_wparam", linkCode);
                intent.putExtra("string_dwparam", "");
            } else {
                intent = new Intent(SearchActivity.this, AddLinkmanActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("string_param", "from_search");
                intent.putExtra("linkName", linkName);
                intent.putExtra("pic", pic);
                intent.putExtra("linkSex", linkSex);
                intent.putExtra("linkCode", linkCode);
                intent.putExtra("linkTel", linkTel);
                intent.putExtra("linkCompanyName", linkCompanyName);
            }
            // A result from the details screen never matches the check in onActivityResult, so
            // this screen stays open after it.
            startActivityForResult(intent, REQUEST_CODE_TO_ADDLINKMANACTIVITY);
        }
    }

}
