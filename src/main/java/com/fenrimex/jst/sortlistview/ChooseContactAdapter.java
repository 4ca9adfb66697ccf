/*
 * Fills a contact-picker ListView from SortModel rows, showing a letter header on the first row
 * with each sort letter, a round avatar and a check box. Choices are kept in the static chooseMap
 * keyed by contact code. They are mirrored into ChooseContactActivity.headUrlMap as the head URL
 * or, when there is none, the sex value. Each change sends empty message 0 to the Handler. Row 0
 * also shows a group entry that opens GroupActivity. Because chooseMap is static, selections
 * outlive the adapter and getView restores each check box from it.
 */
package com.fenrimex.jst.sortlistview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.ui.activity.ChooseContactActivity;
import com.fenrimex.jst.ui.activity.GroupActivity;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.List;

public class ChooseContactAdapter extends BaseAdapter implements SectionIndexer
{
	private List<SortModel> list = null;
	private Context mContext;
	private LayoutInflater mInflater;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Static and shared, so selections survive when the adapter is recreated; a missing key counts
	 * as unchecked.
	 */
	public static HashMap<String, Boolean> chooseMap = new HashMap<String, Boolean>();
	private Handler mHandler;
	/**
	 * Holds only the holder of the row bound most recently, not any per-row state.
	 */
	private ViewHolder viewHolder = null;
	protected DisplayImageOptions options;
	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4 for the bundled default avatars, and the
	 * purgeable flags let older platforms reclaim the decoded pixels.
	 */
	BitmapFactory.Options opt ;

	public ChooseContactAdapter(Context mContext, List<SortModel> list,Handler handler)
	{
		super();
		this.mContext = mContext;
		this.list = list;
		this.mHandler = handler;
		this.mInflater = LayoutInflater.from(mContext);
		
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		
		opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	public void updateListView(List<SortModel> list)
	{
		// Swaps in the new list reference and redraws; the old list is not copied.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return this.list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final SortModel mContent = list.get(position);
		// A new row builds its holder once and stores it as the view's tag; a recycled row reuses
		// that holder.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.adapter_choose_contact, null);
			viewHolder.tvName = (TextView) view
					.findViewById(R.id.contact_name);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.imgHead = (ImageView) view
					.findViewById(R.id.contact_head);
			viewHolder.cbxChoose = (CheckBox) view
					.findViewById(R.id.contact_choose);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// The listeners are created again on each bind so that they capture this row's mContent,
		// not the contact that a recycled view showed before.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox chx = (CheckBox) v.findViewById(R.id.contact_choose);
				// The maps are updated from the state before toggling; the toggle then fires the
				// check listener below, which writes the same values again and sends a second
				// message 0.
				if (chx.isChecked()) {
					chooseMap.put(mContent.getCode(), false);
					ChooseContactActivity.headUrlMap.remove(mContent
							.getCode());
				} else {
					chooseMap.put(mContent.getCode(), true);
					if (TextUtils.isEmpty(mContent.getHead())) {
						Log.e("sex", mContent.getSex());
						ChooseContactActivity.headUrlMap.put(mContent
								.getCode(), mContent.getSex());
					} else {
						ChooseContactActivity.headUrlMap.put(mContent
								.getCode(), mContent.getHead());
					}
				}
				chx.toggle();
				mHandler.sendEmptyMessage(0);
			}

		});
		viewHolder.cbxChoose
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// This listener also fires when setChecked restores the state at the end
						// of getView and the value differs from the view's current one, so binding
						// a row can rewrite both maps and send message 0.
						chooseMap.put(mContent.getCode(), isChecked);
						if (isChecked) {
							chooseMap.put(mContent.getCode(), true);
							if (TextUtils.isEmpty(mContent.getHead())) {
								Log.e("sex", mContent.getSex());
								ChooseContactActivity.headUrlMap.put(mContent
										.getCode(), mContent.getSex());
							} else {
								ChooseContactActivity.headUrlMap.put(mContent
										.getCode(), mContent.getHead());
							}
						} else {
							chooseMap.put(mContent.getCode(), false);
							ChooseContactActivity.headUrlMap.remove(mContent
									.getCode());
						}
						mHandler.sendEmptyMessage(0);
					}
				});
		// Only the first row shows the group entry; the other rows hide it, because a recycled
		// view may still have it visible.
		if (position == 0) {
			ViewGroup chooseGroup = (ViewGroup) view.findViewById(R.id.choose_group);
			chooseGroup.setVisibility(View.VISIBLE);
			chooseGroup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, GroupActivity.class);
					mContext.startActivity(intent);
					((Activity) mContext)
					.overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
				}
			});
		} else {
			view.findViewById(R.id.choose_group).setVisibility(View.GONE);
		}
		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);

		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		viewHolder.tvName.setText(this.list.get(position).getName());
		if (TextUtils.isEmpty(mContent.getHead())) {
			// A recycled row may still be loading the avatar of the contact it showed before.
			imageLoader.cancelDisplayTask(viewHolder.imgHead);
			// Only the two sex values compared here get a default image; for any other value this
			// branch cancels the loader and sets no image.
			if ("男".equals(mContent.getSex())) {
				viewHolder.imgHead.setImageBitmap(Utils
						.toRoundBitmap(BitmapFactory.decodeStream(
								mContext.getResources().openRawResource(
										R.drawable.bg_photo_nan_default), null,
								opt)));
			} else if ("女".equals(mContent.getSex())) {
				viewHolder.imgHead.setImageBitmap(Utils
						.toRoundBitmap(BitmapFactory.decodeStream(
								mContext.getResources().openRawResource(
										R.drawable.bg_photo_nv_default), null,
								opt)));
			}
		} else {
			// The image loader takes the avatar from its caches, or downloads it, and it is then
			// shown round.
			imageLoader.displayImage(mContent.getHead(), viewHolder.imgHead, options, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					((ImageView) view).setImageBitmap(Utils.toRoundBitmap(loadedImage));
				}
			});
		}
		Boolean isChecked = chooseMap.get(mContent.getCode());
		// A null entry, meaning the contact was never touched, leaves the box unchecked.
		if (isChecked != null && isChecked) {// 是否选中
			viewHolder.cbxChoose.setChecked(true);
		} else {
			viewHolder.cbxChoose.setChecked(false);
		}
		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;// 首字母
		TextView tvName;// 昵称
		ImageView imgHead;// 头像
		CheckBox cbxChoose;// 选择框
	}

	public int getSectionForPosition(int position) {
		// The section is the character code of the first sort letter, taken as it is: 'C' gives
		// 67.
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类首字母的Char ascii值获取其第一次出现的位置
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		// Returned when no row's upper-cased first letter matches, so no row shows the header for
		// that section.
		return -1;
	}

	/**
	 * 提取英文的首字母，非英文字母用#代替。
	 * 
	 * @param str
	 * @return
	 */
	private String getAlpha(String str) {
		// Takes the first character after trimming and upper-cases it: " zhang" gives "Z" and "3d"
		// gives "#".
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
