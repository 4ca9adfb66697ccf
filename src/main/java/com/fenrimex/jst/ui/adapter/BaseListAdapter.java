/*
 * Base adapter for lists whose rows are maps, holding the row list, the context, an inflater and
 * shared image-loading settings for subclasses. getCount and getItem read mContentList and
 * tolerate a null list, returning 0 rows and a null item. Subclasses override getView to build
 * their rows, and only the two-argument constructor sets mContext and mInflater.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrimex.jst.utils.MyLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Map;

public class BaseListAdapter extends BaseAdapter{
	
	protected MyLogger						logger		= MyLogger.getLogger();
	protected ImageLoader				imageLoader	= ImageLoader.getInstance();
	/**
	 * Rows cache images in memory and on disk, and clear the view before each load so a reused
	 * view does not show an old picture. Images decode as RGB_565 at two bytes per pixel and fade
	 * in over 300 ms.
	 */
	protected DisplayImageOptions options =  new DisplayImageOptions.Builder()
            .cacheInMemory()
    		.resetViewBeforeLoading()
    		.cacheOnDisc()
    		.imageScaleType(ImageScaleType.EXACTLY)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.displayer(new FadeInBitmapDisplayer(300))
    		.build();
    protected LayoutInflater												mInflater;
	protected ArrayList<Map<String, Object>> 								mContentList;

	/**
	 * 依赖上下文和传递数据
	 * @param context
	 */
	public BaseListAdapter(Context context,ArrayList<Map<String, Object>> mContentList){
		mContext	= context;
		this.mContentList=mContentList;
		// The inflater is derived from mContext, so mContext has to be assigned first, as it is
		// just above.
		mInflater	= LayoutInflater.from(mContext);
	}
	
	public BaseListAdapter(){
	}
	
	/**
	 * 上下文
	 */
	protected Context mContext;

	@Override
	public int getCount() {
		return mContentList!=null?mContentList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return mContentList!=null?mContentList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
