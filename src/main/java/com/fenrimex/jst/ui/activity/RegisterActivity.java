/*
 * Collects profile details for an operator and submits them as a registration request. setupView
 * takes the operator's code and name from the launching intent and tracks the gender choice.
 * setupData builds three cascading spinners from the branch tree returned by BranchParseInfo: each
 * level's selection fills the next level's list and records an id. onClick validates the form and
 * sends the request with requestHandler, and setupRequest answers the register reply by asking the
 * user to log in again and opening LoginActivity.
 */
package com.fenrimex.jst.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.BranchParseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements TextWatcher {
	private TextView user_name;
	private EditText name, phone;
	private RadioGroup radioGroup;
	private RadioButton boy, girl;
	/**
	 * Stays empty until the user picks a radio button, so onClick can tell that no gender has been
	 * chosen; after that it holds the code "1" or "2".
	 */
	private String sex = "";
	private Spinner filiale_company_spinner, zhongzhi_spinner, zhigongsi_spinner;
	ArrayAdapter<String> filialeCompanyAdapter, zhongzhiAdapter, zhigongsiAdapter;
	/**
	 * Child lists of the currently selected first-level and second-level entries; they are
	 * replaced on each selection and indexed by spinner position minus one.
	 */
	List<Map<String, Object>> zhongzhi = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> zhigongsi = new ArrayList<Map<String, Object>>();
	private List<String> filialeCompanyList = new ArrayList<String>();
	private List<String> zhongzhiList = new ArrayList<String>();
	private List<String> zhigongsiList = new ArrayList<String>();
	/**
	 * Codes picked in the three spinners. Each is reset to an empty string whenever a spinner
	 * above it changes, and only brhId is required before submitting.
	 */
	private String channel, brhId, cityId, countyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_register);
	}

	@Override
	protected void setupView() {
		findViewById(R.id.registerBtn).setOnClickListener(this);
		Button btn_left = (Button) findViewById(R.id.leftBtn);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		user_name = (TextView) findViewById(R.id.user_name);
		name = (EditText) findViewById(R.id.name);
		// Assumes the launching intent carries extras with both keys, since getExtras() returns
		// null when there are none; the values end up in user_name and name.
		oprName = getIntent().getExtras().getString("string_param");
		oprCode = getIntent().getExtras().getString("string_wparam");
		user_name.setText(oprCode);
		name.setText(oprName);
		radioGroup = (RadioGroup) findViewById(R.id.RG);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the checked button back from the group rather than using checkedId; its
				// visible label decides the code below.
				RadioButton radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
				sex = radioButton.getText().toString();
				// Gender code sent to the server: 1 for male, 2 otherwise
				if (sex.equals("男"))
					sex = "1";
				else
					sex = "2";
			}
		});
		phone = (EditText) findViewById(R.id.phone);
		filiale_company_spinner = (Spinner) findViewById(R.id.filiale_company_spinner);
		zhongzhi_spinner = (Spinner) findViewById(R.id.zhongzhi_spinner);
		zhigongsi_spinner = (Spinner) findViewById(R.id.zhigongsi_spinner);
	}

	@Override
	protected void setupData() {
		String channels[] = { "请选择", "内勤", "个险", "团险", "银邮", "电销", "网销" };
		ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				channels);
		channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each branch map is expected to hold "name", "code" and a "childList" of maps with the
		// same shape, which gives a three-level tree.
		final List<Map<String, Object>> list = (List<Map<String, Object>>) BranchParseInfo.getBranch().get("key");
		// Index 0 is a placeholder, so spinner position p maps to list entry p - 1; for example,
		// position 2 selects list.get(1).
		filialeCompanyList.add("请选择");
		for (int i = 0; i < list.size(); i++) {
			filialeCompanyList.add(list.get(i).get("name").toString());
		}
		filialeCompanyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filialeCompanyList);
		filialeCompanyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filiale_company_spinner.setAdapter(filialeCompanyAdapter);
		zhongzhiList.add("请选择");
		zhongzhiAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zhongzhiList);
		zhongzhiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zhongzhi_spinner.setAdapter(zhongzhiAdapter);
		filiale_company_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any change of the top-level choice clears all three codes and sends both lower
				// spinners back to their placeholder, so no earlier lower choice survives.
				brhId = "";
				cityId = "";
				countyId = "";
				zhongzhi_spinner.setSelection(0, true);
				zhigongsi_spinner.setSelection(0, true);
				zhongzhi = new ArrayList<>();
				zhigongsi = new ArrayList<>();
				if (position != 0) {
					brhId = list.get(position - 1).get("code").toString();
					// The field must point at the new child list because the second spinner's
					// listener reads zhongzhi when it resolves its own position.
					zhongzhi = (List<Map<String, Object>>) list.get(position - 1).get("childList");
					// Clearing and refilling the same list object keeps the adapter bound to it;
					// notifyDataSetChanged below then redraws the spinner.
					zhongzhiList.removeAll(zhongzhiList);
					zhongzhiList.add("请选择");
					for (int i = 0; i < zhongzhi.size(); i++) {
						zhongzhiList.add(zhongzhi.get(i).get("name").toString());
					}
				} else {
					zhongzhiList.removeAll(zhongzhiList);
					zhongzhiList.add("请选择");
					zhigongsiList.removeAll(zhigongsiList);
					zhigongsiList.add("请选择");
				}
				zhongzhiAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		zhigongsiList.add("请选择");
		zhigongsiAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zhigongsiList);
		zhigongsiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zhigongsi_spinner.setAdapter(zhigongsiAdapter);
		zhongzhi_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				cityId = "";
				countyId = "";
				zhigongsi_spinner.setSelection(0, true);
				zhigongsi = new ArrayList<>();
				if (position != 0) {
					// Looks up the second-level entry under the top-level choice, again offset by
					// one for the placeholder, and loads its children for the third spinner.
					zhigongsi = (List<Map<String, Object>>) zhongzhi.get(position - 1).get("childList");
					cityId = zhongzhi.get(position - 1).get("code").toString();
					zhigongsiList.removeAll(zhigongsiList);
					zhigongsiList.add("请选择");
					for (int i = 0; i < zhigongsi.size(); i++) {
						zhigongsiList.add(zhigongsi.get(i).get("name").toString());
					}
				} else {
					zhigongsiList.removeAll(zhigongsiList);
					zhigongsiList.add("请选择");
				}
				zhigongsiAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		zhigongsi_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				countyId = "";
				if (position != 0) {
					// Only the third level's code is set here; the higher codes were already
					// recorded by their own spinners.
					countyId = zhigongsi.get(position - 1).get("code").toString();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		switch (requestId) {
		// Reached for the register request id: the user is asked to log in again and the login
		// screen is opened.
		case NetUtils.http_register_id:
			showMsg("资料更新成功,请重新登录");
			accessNextPage(LoginActivity.class, true);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registerBtn:
			// Checks run in the order name, gender, phone, branch, and the first one that fails
			// shows its message and stops the submit.
			if ("".equals(name.getText().toString()) || name.getText() == null) {
				showMsg("请输入姓名");
				break;
			}

			if ("".equals(sex)) {
				showMsg("请选择性别");
				break;

			}
			// The phone number is optional: only a non-empty value is validated with checkPhone.
			if (phone.getText() != null && !"".equals(phone.getText().toString())) {
				if (!checkPhone(phone.getText().toString())) {
					showMsg("电话号码不匹配");
					break;
				}
			}
			// Only the top-level branch is mandatory, so cityId and countyId may still be empty
			// when they are sent.
			if (brhId.equals("")) {
				showMsg("请选择分公司");
				break;
			}
			// The reply comes back through requestHandler, which routes it to setupRequest with
			// the register request id.
			NetUtils.registerRequest(mContext, user_name.getText().toString(), name.getText().toString(), sex, phone
					.getText().toString(), brhId, cityId, countyId, requestHandler);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press-down anywhere this event reaches hides the soft keyboard of whichever view holds
		// focus; the event is still passed on to the superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			System.out.println("down");
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Returns true as soon as one lowercase character is found; an empty string yields false.
	 */
	public static boolean isAnyoneLowCase(String s) {
		boolean hasLowerCase = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLowerCase(c)) {
				hasLowerCase = true;
				break;
			}
		}
		return hasLowerCase;
	}

	/**
	 * Accepts exactly eleven digits that start with 1, with nothing before or after. For example,
	 * "12345678901" matches, while a ten-digit value or one starting with 2 does not.
	 */
	public static boolean checkPhone(String number) {
		String regExp = "^[1]\\d{10}$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(number);
		return m.matches();
	}

	/**
	 * Operator name and code taken from the intent in setupView; the code is shown in user_name
	 * and is sent as the first field of the request.
	 */
	String oprName = "";
	String oprCode = "";
}
