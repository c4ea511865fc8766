/*
 * Runs a keyword search screen for audiobook albums: a history list and hot keyword buttons show
 * while no search runs, and a paged result list replaces them once one starts. Every way to start
 * a search (the search button, the keyboard search action, a hot keyword, a history row, or a term
 * passed in the starting Intent) sets the text, shows the progress dialog through the static
 * handler and calls onRefresh. onRefresh and onLoadMore wait 2000 ms, then call updateShowIndex,
 * which moves the term to the front of the history and sends the paged GET request. Its callbacks
 * fill albumItems, update the paging fields, stop the list's refresh and load animations and hide
 * the dialog. The history list autoList always ends with a "clear history" row; it is saved to
 * storage without that row.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestManager.RequestListener;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.model.Artist;
import com.fenvarex.tingshu.model.HotSearchKey;
import com.fenvarex.tingshu.model.MOWSearch;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.ui.XListView.IXListViewListener;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Serves as the click listener for both lists and as the pull-to-refresh and load-more listener of
 * the result list.
 */
public class SearchActivity extends Activity implements OnItemClickListener,
		IXListViewListener {

	private AutoCompleteTextView autotv_search;
	private LinearLayout linearLayout_items;
	private ListView mListView_items;
	// search history; the last entry is always the "clear history" action
	public static ArrayList<String> autoList;
	private XListView mListView;
	private ShowListAdapter mAdapter;
	private SearchListAdapter mSearchAdapter;
	private Handler mHandler;
	private LoadControler mLoadControler = null;
	private MOWSearch mOWSearch;
	private ArrayList<Album> albumItems = new ArrayList<Album>();
	private Database mDatabase;
	/**
	 * Page size sent with each request; it is overwritten by the size the server returns.
	 */
	private int pageSize = 8;
	/**
	 * Last page number reported by the server, or 0 before the first page; each request asks for
	 * pageNumber + 1.
	 */
	private int pageNumber = 0;
	private Artist artist;
	/**
	 * Last page number reported by the server; once pageNumber reaches it, load-more is turned
	 * off.
	 */
	private int pageCount;
	private int albumType;
	private int contentType;
	private int showArtist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		autotv_search = (AutoCompleteTextView) findViewById(R.id.autotv_searchresult);
		autotv_search.setHintTextColor(Color.parseColor("#CBCBCB"));
		autotv_search.requestFocus();
		autotv_search.setFocusable(true);
		// Opens the soft keyboard after a 500 ms delay.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) autotv_search
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(autotv_search, 0);
			}
		}, 500);

		dialog = new MyProgressDialog(this);
		mDatabase = new DatabaseImpl(this);

		Bundle bundle = getIntent().getExtras();
		// A term passed in the starting Intent under "MOWSearch" fills the box; if it is not
		// empty, the check further down starts a search at once.
		autotv_search.setText(bundle.getString("MOWSearch"));

		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);

		linearLayout_items = (LinearLayout) findViewById(R.id.linearLayout_items);
		mListView_items = (ListView) findViewById(R.id.listView_items);
		mListView_items.setOnItemClickListener(this);

		// Because of this header, history row i sits at list position i + 1, which onItemClick
		// accounts for.
		View headerView = getLayoutInflater().inflate(
				R.layout.headview_search, null);
		mListView_items.addHeaderView(headerView);
		mListView_items.setDivider(null);

		Button Button_back = (Button) findViewById(R.id.Button_back);
		Button_back.setTextSize(15);
		Button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				SearchActivity.this.finish();
			}
		});

		ImageButton imageButton_search = (ImageButton) findViewById(R.id.imageButton_search);
		imageButton_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String string = autotv_search.getText().toString();
				if (string == null || string.isEmpty()) {
					Toast.makeText(SearchActivity.this, "请输入搜索词",
							Toast.LENGTH_SHORT).show();
				} else {
					mListView.setVisibility(View.VISIBLE);
					linearLayout_items.setVisibility(View.INVISIBLE);
					InputMethodManager imm = (InputMethodManager) SearchActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					Message msg = new Message();
					msg.what = showProgress;
					handler.sendMessage(msg);
					onRefresh();

				}
			}
		});

		autotv_search
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							String string = autotv_search.getText().toString();
							if (string == null || string.isEmpty()) {
								Toast.makeText(SearchActivity.this, "请输入搜索词",
										Toast.LENGTH_SHORT).show();
							} else {
								mListView.setVisibility(View.VISIBLE);
								linearLayout_items
										.setVisibility(View.INVISIBLE);
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(autotv_search
										.getWindowToken(), 0);
								Message msg = new Message();
								msg.what = showProgress;
								handler.sendMessage(msg);
								onRefresh();

								return true;
							}
						}
						return false;
					}
				});

		autotv_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				AutoCompleteTextView view = (AutoCompleteTextView) v;
				if (hasFocus) {
					view.showDropDown();

				}
			}
		});

		// autoList must be loaded before the adapter is built, because SearchListAdapter reads it
		// directly.
		getAutoData();
		mSearchAdapter = new SearchListAdapter();
		mListView_items.setAdapter(mSearchAdapter);

		String searchTerm = autotv_search.getText().toString();
		// An empty box shows the history and hot keywords; a box that already holds text hides
		// them and starts the search.
		if (searchTerm.isEmpty()) {
			mListView.setVisibility(View.INVISIBLE);
			linearLayout_items.setVisibility(View.VISIBLE);

		} else {
			mListView.setVisibility(View.VISIBLE);
			linearLayout_items.setVisibility(View.INVISIBLE);
			Message msg = new Message();
			msg.what = showProgress;
			handler.sendMessage(msg);
			onRefresh();
		}

		updateSearchKey();
	}

	/**
	 * Reads the hot keywords stored as JSON in the default shared preferences and builds one
	 * button per keyword in the flow layout; if nothing is stored, the layout is left as it is.
	 */
	private void updateSearchKey() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String data = sp.getString(Utils.MOW_HOTSEARCHKEY, "");
		if (!data.isEmpty()) {
			HotSearchKey mHotSearchKey = JsonUtils.fromJson(data,
					new TypeToken<HotSearchKey>() {
					});
			FlowLayout flowlayout_items = (FlowLayout) findViewById(R.id.flowlayout_items);
			flowlayout_items.removeAllViews();

			for (int i = 0; i < mHotSearchKey.getKeywords().size(); i++) {
				final Button button;
				// The ten button layouts are used in turn by index modulo 10; for example, keyword
				// 13 gives 13 % 10 = 3 and uses searchhot_button4.
				if (i % 10 == 0) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button1, null);
				} else if (i % 10 == 1) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button2, null);
				} else if (i % 10 == 2) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button3, null);
				} else if (i % 10 == 3) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button4, null);
				} else if (i % 10 == 4) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button5, null);
				} else if (i % 10 == 5) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button6, null);
				} else if (i % 10 == 6) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button7, null);
				} else if (i % 10 == 7) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button8, null);
				} else if (i % 10 == 8) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button9, null);
				} else if (i % 10 == 9) {
					button = (Button) LayoutInflater.from(this).inflate(
							R.layout.searchhot_button10, null);
				} else {
					button = null;
				}
				button.setText(mHotSearchKey.getKeywords().get(i));
				button.setTextSize(18);
				flowlayout_items.addView(button);
				// A hot keyword click puts the keyword in the box and searches for it, like the
				// search button.
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mListView.setVisibility(View.VISIBLE);
						linearLayout_items.setVisibility(View.INVISIBLE);
						autotv_search.setText(button.getText());
						Message msg = new Message();
						msg.what = showProgress;
						handler.sendMessage(msg);
						onRefresh();
					}
				});
			}
		}
	}

	/**
	 * Loads the saved history, falls back to an empty list if reading fails or returns null, and
	 * then adds the "clear history" row as the last entry.
	 */
	private ArrayList<String> getAutoData() {
		try {
			autoList = (ArrayList<String>) ConstantMethod.readObj(this,
					"autoList");
		} catch (Exception e) {
		}

		if (autoList == null) {
			autoList = new ArrayList<String>();
		}

		autoList.add("清除搜索历史");

		return autoList;
	}

	/**
	 * Message codes for the static handler: showProgress opens the shared progress dialog and
	 * hideProgress closes it.
	 */
	public final static int showProgress = 0;
	public final static int hideProgress = 1;
	/**
	 * Static, so the handler can reach it; onCreate assigns it before any message is sent.
	 */
	static MyProgressDialog dialog;
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case showProgress:
				dialog.showProgress();
				break;
			case hideProgress:
				dialog.colseDialog();
				break;
			}
		}
	};

	protected void onDestroy() {
		if (dialog != null)
			dialog.colseDialog();
		super.onDestroy();
	}

	/**
	 * Moves the current term to the front of the history, saves it, then requests the next page of
	 * results. For example, with history ["a","b",clear] and term "b": removing "b" gives
	 * ["a",clear], dropping the last row gives ["a"], inserting at the front gives ["b","a"],
	 * which is saved, and adding the clear row back gives ["b","a",clear].
	 */
	private void updateShowIndex() {
		String string = autotv_search.getText().toString();
		if (autoList != null) {
			autoList.remove(string);
			autoList.remove(autoList.size() - 1);
			autoList.add(0, string);
			ConstantMethod.saveObj(this, autoList, "autoList");
			autoList.add("清除搜索历史");
			mSearchAdapter.notifyDataSetChanged();
		}
		// The query is URL-encoded as UTF-8, then pageSize, pageNumber + 1 and the common
		// parameters are appended.
		String commonParams = Utils.getParamBaseString(SearchActivity.this);
		String httpUrl = "http://www.audiobooks.example/search";
		String params = "query=";
		try {
			params = params
					+ URLEncoder.encode(autotv_search.getText().toString(),
							"utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		params = params + "&pageSize=";
		params = params + pageSize;
		params = params + "&pageNumber=";
		params = params + (pageNumber + 1);
		mLoadControler = RequestManager.getInstance().get(
				httpUrl + "?" + params + "&" + commonParams,

				new RequestListener() {

					@Override
					public void onSuccess(String result, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + result);
						// pageNumber is still 0 after a refresh, so old results are dropped before
						// the first page is added; a load-more keeps them and appends.
						if (pageNumber == 0) {
							albumItems.clear();
						}
						mOWSearch = JsonUtils.fromJson(result,
								new TypeToken<MOWSearch>() {
								});
						// The server's page data replaces the local paging state. For example,
						// endNumber 3 and pageNumber 3 turn load-more off; pageNumber 2 keeps it
						// on.
						pageSize = mOWSearch.getPage().getPageSize();
						pageCount = mOWSearch.getPage().getEndNumber();
						pageNumber = mOWSearch.getPage().getPageNumber();
						if (pageCount <= pageNumber) {
							mListView.setPullLoadEnable(false);
						} else {
							mListView.setPullLoadEnable(true);
						}

						albumItems.addAll(mOWSearch.getAlbums());
						// When nothing matched at all, a message is shown and the screen goes back
						// to the history and hot keywords.
						if (albumItems.size() == 0) {
							Toast.makeText(SearchActivity.this,
									"没有相匹配的专辑信息！", Toast.LENGTH_SHORT).show();
							mListView.setVisibility(View.INVISIBLE);
							linearLayout_items.setVisibility(View.VISIBLE);
						}
						mAdapter.notifyDataSetChanged();
						onLoad();
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String result, String url, int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + result);
						onLoad();
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg);
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);

	}

	/**
	 * Ends both the pull-to-refresh and the load-more animations and sets the refresh time in
	 * milliseconds since the epoch.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(String.valueOf(System.currentTimeMillis()));
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				albumItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// For the result list, clicks are shifted by one position, so the first album is expected
		// at position 1; the chosen album is passed to ChaptersActivity as a Parcelable.
		if (parent == mListView) {
			Album album = albumItems.get(position - 1);
			Intent intent = new Intent(this, ChaptersActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("album", album);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (position == autoList.size()) {
			autoList.clear();
			ConstantMethod.saveObj(this, autoList, "autoList");
			autoList.add("清除搜索历史");
			mSearchAdapter.notifyDataSetChanged();
		} else if (position >= 1 && position < autoList.size()) {
			mListView.setVisibility(View.VISIBLE);
			linearLayout_items.setVisibility(View.INVISIBLE);
			autotv_search.setText(autoList.get(position - 1));
			Message msg = new Message();
			msg.what = showProgress;
			handler.sendMessage(msg);
			onRefresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Saves a copy so the clear row stays in the list on screen; without it, each load would
		// add one more clear row.
		if (autoList != null) {
			// save the history without the trailing "clear history" entry,
			// which stays in the list shown on screen
			ArrayList<String> history = new ArrayList<String>(autoList);
			if (history.size() >= 1)
				history.remove(history.size() - 1);
			ConstantMethod.saveObj(this, history, "autoList");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	/**
	 * Shows one album per row: cover loaded through the shared image loader, title, artist,
	 * chapter count, formatted play count, and a favorite mark looked up in the database for each
	 * row.
	 */
	class ShowListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return albumItems.size();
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
		public View getView(int pos, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.item_album, null);
			}
			Album item = albumItems.get(pos);
			// The zero resource ids mean no placeholder or error image is set while the cover
			// loads.
			ImageListener listener = ImageLoader.getImageListener(
					((ImageView) view.findViewById(R.id.imageView_album)), 0,
					0);
			MOWTingShuApplication.getImageLoader().get(item.getAlbumCover(),
					listener);

			TextView textView = (TextView) view.findViewById(R.id.item_title);
			textView.setText(item.getAlbumName());
			TextView item_artist = (TextView) view
					.findViewById(R.id.item_artist);
			item_artist.setText(item.getArtist().getArtistName());
			TextView item_hui = (TextView) view.findViewById(R.id.item_hui);
			item_hui.setText("共 " + item.getAlbumChapter() + " 回");
			TextView item_download = (TextView) view
					.findViewById(R.id.item_download);
			item_download
					.setText(ConstantMethod.getFormatplayNumber(item
							.getPlayNumber()));

			ImageView imageView_yixiazai = (ImageView) view
					.findViewById(R.id.imageView_yixiazai);
			// The downloaded mark is always hidden in search results.
			imageView_yixiazai.setVisibility(View.INVISIBLE);
			TextView item_yishoucang = (TextView) view
					.findViewById(R.id.item_yishoucang);
			item_yishoucang.setVisibility(mDatabase
					.hasFavoritesAlbum(item.getAlbumId()) ? View.VISIBLE
					: View.INVISIBLE);

			return view;
		}
	}

	/**
	 * Shows the history rows; the last row is the clear action, drawn centered and with no icon.
	 */
	class SearchListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return autoList.size();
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
		public View getView(int pos, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.item_search, null);
			}
			String itemName = autoList.get(pos);
			TextView search_text = (TextView) view
					.findViewById(R.id.search_text);
			search_text.setText(itemName);
			ImageView imageView_icon = (ImageView) view
					.findViewById(R.id.imageView_icon);
			if (pos == autoList.size() - 1) {
				imageView_icon.setVisibility(View.INVISIBLE);
				search_text.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				imageView_icon.setVisibility(View.VISIBLE);
				search_text.setGravity(Gravity.LEFT);
			}
			return view;
		}
	}
}
