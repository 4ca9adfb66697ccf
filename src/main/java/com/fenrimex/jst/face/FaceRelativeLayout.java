package com.fenrimex.jst.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat input bar (layout custom_facerelativelayout): a text/voice switch, the text box with
 * its send button or the hold-to-talk button, the "+" panel (picture, photo, location, and the
 * emoticon entry) and the emoticon grid. The chat screen handles send, record and the panel
 * items; this view only shows and hides its parts and types emoticons into the text box.
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** Emoticon drawables are named smiley_0 to smiley_104. */
	private static final int FACE_COUNT = 105;

	private EditText et_sendmessage;
	private Button btn_changemode;
	private View btn_send;
	private View btn_record;
	private View ll_app_panel;
	private View ll_facechoose;

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		btn_changemode = (Button) findViewById(R.id.btn_changemode);
		btn_send = findViewById(R.id.btn_send);
		btn_record = findViewById(R.id.btn_record);
		ll_app_panel = findViewById(R.id.ll_app_panel);
		ll_facechoose = findViewById(R.id.ll_facechoose);
		et_sendmessage.setOnClickListener(this);
		btn_changemode.setOnClickListener(this);
		findViewById(R.id.btn_panel).setOnClickListener(this);

		// Only the emoticons the app holds a drawable for are offered.
		List<Map<String, Object>> faces = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < FACE_COUNT; i++) {
			String name = "smiley_" + i;
			int resId = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
			if (resId != 0) {
				Map<String, Object> face = new HashMap<String, Object>();
				face.put("name", name);
				face.put("face", resId);
				faces.add(face);
			}
		}
		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(new SimpleAdapter(getContext(), faces, R.layout.item_face,
				new String[] { "face" }, new int[] { R.id.item_iv_face }));
		grid.setOnItemClickListener(this);
		View faceEntry = findViewById(R.id.face_image);
		faceEntry.setOnClickListener(this);
		faceEntry.setVisibility(AppConstants.isAddandFace && !faces.isEmpty() ? VISIBLE : GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_changemode:
			boolean toVoice = btn_record.getVisibility() != VISIBLE;
			btn_record.setVisibility(toVoice ? VISIBLE : GONE);
			et_sendmessage.setVisibility(toVoice ? GONE : VISIBLE);
			btn_send.setVisibility(toVoice ? GONE : VISIBLE);
			btn_changemode.setText(toVoice ? "键盘" : "语音");
			hideFaceView();
			setPanelVisiblity(false);
			hideInput();
			break;
		case R.id.btn_panel:
			hideFaceView();
			setPanelVisiblity(ll_app_panel.getVisibility() != VISIBLE);
			hideInput();
			break;
		case R.id.face_image:
			setPanelVisiblity(false);
			ll_facechoose.setVisibility(VISIBLE);
			break;
		case R.id.et_sendmessage:
			// The keyboard takes the place of the panels.
			hideFaceView();
			setPanelVisiblity(false);
			break;
		}
	}

	/** Types the chosen emoticon's code at the cursor, shown as its picture. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String code = "[" + ((Map<?, ?>) parent.getItemAtPosition(position)).get("name") + "]";
		et_sendmessage.getText().insert(Math.max(0, et_sendmessage.getSelectionStart()),
				FaceConversionUtil.getInstace().getExpressionString(getContext(), code));
	}

	/**
	 * Closes the emoticon grid.
	 * @return true if it was open
	 */
	public boolean hideFaceView() {
		if (ll_facechoose.getVisibility() == VISIBLE) {
			ll_facechoose.setVisibility(GONE);
			return true;
		}
		return false;
	}

	/** Shows or hides the "+" panel. */
	public void setPanelVisiblity(boolean visible) {
		ll_app_panel.setVisibility(visible ? VISIBLE : GONE);
	}

	private void hideInput() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
