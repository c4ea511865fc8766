/*
 * Builds banner pages on demand from two parallel inputs, the model ImageViews and the Adv list,
 * both indexed by position modulo the number of models. Each page copies its model's scale type
 * and drawable, then asks the shared Volley ImageLoader for the ad picture. mAdvs needs at least
 * as many entries as mViews.
 */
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

import com.android.volley.toolbox.ImageLoader;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.model.Adv;

/**
 * The banner pages: ad images repeated round (200 laps, so the pager can start in the middle);
 * a tap opens the ad's page. Each position gets a view of its own, made like the page's view of
 * that ad and showing the ad's picture.
 */
public class AdvPagerAdapter extends PagerAdapter {
	private final Context mContext;
	private final ImageView[] mViews;
	private final List<Adv> mAdvs;

	public AdvPagerAdapter(Context context, ImageView[] views, List<Adv> advs) {
		mContext = context;
		mViews = views;
		mAdvs = advs;
	}

	@Override
	public int getCount() {
		// With 3 ads the pager has 600 positions.
		return mViews.length * 200;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Position 7 with 3 models maps to model 1 and ad 1.
		ImageView model = mViews[position % mViews.length];
		final Adv adv = mAdvs.get(position % mViews.length);
		// A fresh view for each position, because one view can sit only once in the container, and
		// two live positions can show the same ad.
		ImageView view = new ImageView(mContext);
		view.setScaleType(model.getScaleType());
		if (model.getDrawable() != null) {
			// newDrawable gives this view its own drawable instance instead of sharing the
			// model's.
			view.setImageDrawable(model.getDrawable().getConstantState().newDrawable());
		}
		if (adv.getAdvImg() != null) {
			// Both resource ids are 0, so the copied drawable stays in place until the picture
			// arrives, and also if the load fails.
			MOWTingShuApplication.getImageLoader().get(adv.getAdvImg(), ImageLoader.getImageListener(view, 0, 0));
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or empty advUrl makes the tap do nothing.
				if (!TextUtils.isEmpty(adv.getAdvUrl())) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adv.getAdvUrl())));
				}
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
