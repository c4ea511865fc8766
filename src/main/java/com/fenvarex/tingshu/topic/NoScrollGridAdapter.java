/*
 * Gives one thumbnail cell per URL, loaded through the shared Volley ImageLoader. Recycled cells
 * are reused and only rebound to the new URL.
 */
package com.fenvarex.tingshu.topic;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;

/** Thumbnails of a topic's images. */
public class NoScrollGridAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<String> mUrls;

	public NoScrollGridAdapter(Context context, ArrayList<String> urls) {
		mContext = context;
		mUrls = urls;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is the URL string itself.
		return mUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout is inflated only when no recycled cell is offered, and the image is set on
		// every call, so a reused cell shows its new URL.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview, parent, false);
		}
		((NetworkImageView) convertView.findViewById(R.id.iv_image)).setImageUrl(mUrls.get(position),
				MOWTingShuApplication.getImageLoader());
		return convertView;
	}
}
