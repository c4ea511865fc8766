/*
 * Community index screen that loads the forum list from the server into a pull-to-refresh
 * XListView and opens a forum's topic list on tap. onCreate builds the views, shows the shared
 * progress dialog through the static handler and calls updateFourmIndex. That method's callbacks
 * fill fourmItems, update the paging fields and hide the dialog again. Refresh and load-more both
 * wait 2000 ms on mHandler before requesting, and refresh first clears the list and resets
 * pageNumber to 0. A header menu, toggled from the title or the expand button, opens
 * TopicListActivity with a type of 1 or 2.
 */
package com.fenvarex.tingshu.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.model.Fourm;
import com.fenvarex.tingshu.model.FourmIndex;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.db.Database;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SheQuActivity extends ActivityGroup implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	private LoadControler mLoadControler = null;
	private FourmIndex getFourmIndex;

	/**
	 * Backing list for ShowListAdapter. It is replaced when page 0 is requested and appended to
	 * for later pages.
	 */
	private ArrayList<Fourm> fourmItems = new ArrayList<Fourm>();
	private Database mDatabase;
	private XListView mListView;
	private ShowListAdapter mAdapter;
	private Handler mHandler;
	/**
	 * Static and reassigned in each onCreate, so the static handler acts on the dialog of the most
	 * recently created screen. It must be set before a show or hide message is handled.
	 */
	static MyProgressDialog dialog;

	public final static int showProgress = 0;
	public final static int hideProgress = 1;

	/**
	 * Paging state: pageSize starts at 100 and pageNumber at 0. Both, along with pageCount, are
	 * overwritten from the server's page info after each reply.
	 */
	private int pageSize = 100;
	private int pageCount;
	private int pageNumber = 0;

	/**
	 * Turns showProgress and hideProgress messages into dialog calls; other message values are
	 * ignored.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case showProgress:
				dialog.showProgress();
				break;
			case hideProgress:
				dialog.colseDialog();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shequ);
		
		PlayTopButton imageButton_player = (PlayTopButton) this
				.findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(SheQuActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});

		TextView textView_name = (TextView) this
				.findViewById(R.id.textView_name);

		final RelativeLayout relativeLayout_menu = (RelativeLayout) this
				.findViewById(R.id.relativeLayout_menu);
		// The menu starts hidden, and tapping the menu overlay itself hides it again.
		relativeLayout_menu.setVisibility(View.INVISIBLE);
		relativeLayout_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				relativeLayout_menu.setVisibility(View.INVISIBLE);
			}
		});

		// The title and the expand button both toggle the menu between visible and invisible.
		textView_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (relativeLayout_menu.getVisibility() == View.VISIBLE) {
					relativeLayout_menu.setVisibility(View.INVISIBLE);
				} else {
					relativeLayout_menu.setVisibility(View.VISIBLE);
				}
			}
		});
		ImageButton imageButton_zhankai = (ImageButton) this
				.findViewById(R.id.imageButton_zhankai);
		imageButton_zhankai.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (relativeLayout_menu.getVisibility() == View.VISIBLE) {
					relativeLayout_menu.setVisibility(View.INVISIBLE);
				} else {
					relativeLayout_menu.setVisibility(View.VISIBLE);
				}
			}
		});
		// Each menu button hides the menu and opens TopicListActivity with an Integer "type" extra
		// instead of a Fourm: 1 here and 2 for Button_two.
		Button Button_one = (Button) this.findViewById(R.id.Button_one);
		Button_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				relativeLayout_menu.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(SheQuActivity.this,
						TopicListActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("type", 1);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		Button Button_two = (Button) this.findViewById(R.id.Button_two);
		Button_two.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				relativeLayout_menu.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(SheQuActivity.this,
						TopicListActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("type", 2);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		dialog = new MyProgressDialog(this);

		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);

		mListView.setOnItemClickListener(this);
		// Shows the progress dialog before the first request; both result callbacks of
		// updateFourmIndex send hideProgress.
		Message msg = new Message();
		msg.what = SheQuActivity.showProgress;
		handler.sendMessage(msg);
		updateFourmIndex();

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		PlayTopButton imageButton_player = (PlayTopButton) this
				.findViewById(R.id.imageButton_player);
		imageButton_player.updateAnimState();
	}

	/**
	 * Requests one page using a 1-based page number: pageNumber 0 asks for page 1, and once the
	 * server reports page 1, the next load asks for page 2.
	 */
	private void updateFourmIndex() {
		String commonParams = Utils.getParamBaseString(this);
		String url = "http://www.audiobook.example/FourmIndex";
		String params = "pageSize=";
		params += pageSize;
		params += "&pageNumber=";
		params += pageNumber + 1;
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + params + "&" + commonParams, new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						// Only a reply to the first request after a reset replaces the list; later
						// pages are appended after the existing items.
						if(pageNumber == 0){
							fourmItems.clear();
						}
						getFourmIndex = JsonUtils.fromJson(response,
								new TypeToken<FourmIndex>() {
								});
						// The server's page block overwrites pageSize, pageCount (from its end
						// number) and pageNumber, and the next request uses these values.
						if(getFourmIndex.getPage() != null){
							pageSize = getFourmIndex.getPage().getPageSize();
							pageCount = getFourmIndex.getPage().getEndNumber();
							pageNumber = getFourmIndex.getPage().getPageNumber();
						}else{
							mListView.setPullLoadEnable(false);
						}
						mListView.setPullLoadEnable(false);
						fourmItems.addAll(getFourmIndex.getFourms());
						mAdapter.notifyDataSetChanged();
						onLoad();
						Message msg = new Message();
						msg.what = SheQuActivity.hideProgress;
						handler.sendMessage(msg);
					}

					// On error, the list and paging fields stay as they were; only the
					// refresh/load indicators and the progress dialog are stopped.
					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
						onLoad();
						Message msg = new Message();
						msg.what = SheQuActivity.hideProgress;
						handler.sendMessage(msg);

					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}

	/**
	 * Stops both the refresh and load-more indicators and stamps the refresh time as the current
	 * milliseconds converted to a string.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(System.currentTimeMillis() + "");
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay, it empties the list, redraws it empty and restarts paging at 0,
		// so the reply replaces the items instead of appending to them.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fourmItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateFourmIndex();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// 加载更多数据
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// pageNumber is left unchanged, so this asks for the page after the last one the
				// server reported.
				updateFourmIndex();
			}
		}, 2000);
	}

	class ShowListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return fourmItems.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			// Reuses the recycled row view when one is given and inflates item_fourm only for new
			// rows.
			if (v == null) {
				v = LayoutInflater.from(SheQuActivity.this).inflate(
						R.layout.item_fourm, null);
			}
			Fourm fourm = fourmItems.get(pos);
			ImageView imageView_album = (ImageView) v
					.findViewById(R.id.imageView_album);
			// The logo's file name without extension is looked up as a drawable in this package. A
			// non-zero id means a bundled image is used; otherwise the logo string is fetched
			// through the shared ImageLoader with no placeholder or error image (0, 0).
			String fileName = Utils.getFileNameNoEx(fourm.getFourmLogo());
			int idFlag = getResources().getIdentifier(fileName,
					"drawable", getPackageName());
			if (idFlag != 0) {
				imageView_album.setImageResource(idFlag);
			} else {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						imageView_album, 0, 0);
				MOWTingShuApplication.getImageLoader().get(fourm.getFourmLogo(),
						listener);
			}

			TextView textView = (TextView) v.findViewById(R.id.item_title);
			textView.setText(fourm.getFourmName());

			TextView item_disc = (TextView) v.findViewById(R.id.item_disc);
			item_disc.setText(fourm.getFourmDesc());

			TextView item_count = (TextView) v.findViewById(R.id.item_count);
			item_count.setText("帖子" + fourm.getTopicTotalCount() + "个");

			View item_dividing = v.findViewById(R.id.item_dividing);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) item_dividing
					.getLayoutParams();
			// The divider under the last row spans the full width, and all others are inset by 100
			// pixels. With three forums, rows 0 and 1 get 100 and row 2 gets 0. The margin is set
			// on every bind because a recycled view keeps the previous row's value.
			if (pos == fourmItems.size() - 1) {
				param.leftMargin = 0;
			} else {
				param.leftMargin = 100;
			}

			item_dividing.setLayoutParams(param);
			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position is one past the index into fourmItems, so position 3 opens
		// fourmItems.get(2). The chosen Fourm is passed serialized under "Fourm".
		Fourm fourm = fourmItems.get(position - 1);
		Intent intent = new Intent(SheQuActivity.this, TopicListActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("Fourm", fourm);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Pairs with the MobclickAgent.onResume call in onResume.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
