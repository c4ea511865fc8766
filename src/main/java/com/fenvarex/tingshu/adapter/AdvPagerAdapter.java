package com.fenvarex.tingshu.adapter;

import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvarex.tingshu.model.Adv;

/**
 * The banner pages: ad images repeated round (200 laps, so the pager can start in the middle);
 * a tap opens the ad's page.
 */
public class AdvPagerAdapter extends PagerAdapter {
	private final ImageView[] mViews;
	/** The position each view is currently shown at. */
	private final int[] mShownAt;

	public AdvPagerAdapter(final Context context, ImageView[] views, List<Adv> advs) {
		mViews = views;
		mShownAt = new int[views.length];
		for (int i = 0; i < views.length; i++) {
			final String url = advs.get(i).getAdvUrl();
			views[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(url)) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}
			});
		}
	}

	@Override
	public int getCount() {
		return mViews.length * 200;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int i = position % mViews.length;
		ImageView view = mViews[i];
		// With few ads one view can be wanted at two positions: it moves to the newest.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		mShownAt[i] = position;
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mShownAt[position % mViews.length] == position) {
			container.removeView((View) object);
		}
	}
}
