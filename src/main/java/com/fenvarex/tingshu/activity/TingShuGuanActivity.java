/*
 * Hosts four child activities inside one ActivityGroup and shows their windows as the pages of a
 * ViewPager. onCreate starts each child once, keeps its decor view, and hands those fixed views to
 * an inline adapter. The tab labels and a sliding cursor are wired to the same pager, which is
 * also stored in AppData. The search button and the keyboard's search action both go through
 * search(), which passes the typed text to SearchActivity.
 */
package com.fenvarex.tingshu.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.umeng.analytics.MobclickAgent;

/** 听书馆 tab: the 评书, 相声, 艺术家 and 专题 pages in a ViewPager, and the search box. */
public class TingShuGuanActivity extends ActivityGroup {
	private View cursor;
	private EditText editText_search;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tingshuguan);
		cursor = findViewById(R.id.cursor);
		editText_search = (EditText) findViewById(R.id.editText_search);

		// The order here is the page order, and it must match the order of the four labels below.
		Class<?>[] pages = { TingShuGuanActivity_PingShu.class, TingShuGuanActivity_XiangSheng.class,
				TingShuGuanActivity_YiShuJia.class, TingShuGuanActivity_Subject.class };
		final View[] views = new View[pages.length];
		for (int i = 0; i < pages.length; i++) {
			// The class's simple name is the child's id in the LocalActivityManager, so each page
			// activity is started once and its decor view becomes the page.
			views[i] = getLocalActivityManager().startActivity(pages[i].getSimpleName(),
					new Intent(this, pages[i])).getDecorView();
		}

		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpage);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views[position]);
				return views[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Moves the cursor one cursor-width per page, e.g. page 2 with a 90 px cursor puts
				// it 180 px from its start.
				cursor.setTranslationX(position * cursor.getWidth());
			}
		});
		AppData.getInstance().viewPager = viewPager;

		int[] labels = { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
		for (int i = 0; i < labels.length; i++) {
			// A final copy of i, so each click listener keeps its own page index.
			final int page = i;
			findViewById(labels[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(page);
				}
			});
		}

		Button button_search = (Button) findViewById(R.id.button_search);
		button_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		editText_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for other actions lets the editor handle them as usual.
				if (actionId != EditorInfo.IME_ACTION_SEARCH) {
					return false;
				}
				search();
				return true;
			}
		});
	}

	private void search() {
		Intent intent = new Intent(this, SearchActivity.class);
		// The text goes as typed, even when empty; SearchActivity reads it under the key
		// "MOWSearch".
		intent.putExtra("MOWSearch", editText_search.getText().toString());
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics counts a visit between each onResume and the onPause that follows it.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
