/*
 * Shows the image URLs passed in the Intent as pages of a ViewPager, each page a fresh
 * NetworkImageView loaded through the shared ImageLoader. Opens on the passed index and keeps a
 * "current/total" label in step through onPageSelected.
 */
package com.fenvarex.tingshu.topic;

import java.util.ArrayList;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;

/** Full-size images ("image_urls") paged from "image_index", with an n/total indicator. */
public class ImagePagerActivity extends Activity {
	private ArrayList<String> mUrls;
	private TextView mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		// The caller must supply this list; without it mUrls is null.
		mUrls = getIntent().getStringArrayListExtra("image_urls");
		mIndicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mUrls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Built per page and removed again in destroyItem, so only the pages the pager
				// keeps are held in memory.
				NetworkImageView view = new NetworkImageView(ImagePagerActivity.this);
				view.setImageUrl(mUrls.get(position), MOWTingShuApplication.getImageLoader());
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		// Defaults to 0 when no index is passed.
		int index = getIntent().getIntExtra("image_index", 0);
		pager.setCurrentItem(index);
		// Set here directly, because with index 0 the current item does not change and no
		// onPageSelected call arrives.
		showIndicator(index);
	}

	private void showIndicator(int position) {
		// Position 0 of 5 URLs shows "1/5".
		mIndicator.setText((position + 1) + "/" + mUrls.size());
	}
}
