/*
 * Shows the user's collected albums as a paged pull-to-refresh list, keeps a local favorites
 * database in step with it, and lets the user select albums and delete them. onCreate wires the
 * views and starts the first page load through updateShowIndex, whose listener fills
 * collHistoryItems, records the paging state the server returns, and adds any album missing from
 * the local database. Pull-to-refresh, load-more and a successful delete all route back into
 * updateShowIndex. The edit flag and each item's checked flag are shared between the buttons and
 * the adapter, and the adapter redraws from collHistoryItems whenever it is notified.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Artist;
import com.fenvarex.tingshu.model.CollHistoryItem;
import com.fenvarex.tingshu.model.GetCollectionChapters;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.XListView;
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

public class CollectionChaptersActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener
{
	private GetCollectionChapters getCollectionChapters;
	private ShowListAdapter mAdapter;
	private XListView mListView;
	private Handler mHandler;
	private LoadControler mLoadControler = null;
	
	/**
	 * Backing list for the adapter; a page is appended to it on each successful load, and it is
	 * emptied on refresh or when page 1 arrives.
	 */
	private ArrayList<CollHistoryItem> collHistoryItems = new ArrayList<CollHistoryItem>();
	/**
	 * Requested page size; starts at 8 and is replaced by the page size the server reports after
	 * each load.
	 */
	private int pageSize    = 8;
	/**
	 * Last page number the server confirmed, zero before any load; the request asks for this value
	 * plus one.
	 */
	private int pageNumber  = 0;
	/**
	 * End number reported by the server, compared with pageNumber to decide whether more pages can
	 * be loaded.
	 */
	private int pageCount;
	/**
	 * Static so the static handler can reach it; each onCreate replaces it with a dialog for the
	 * new activity.
	 */
	static MyProgressDialog dialog;
	public static final int showProgress = 0;
	public static final int hideProgress = 1;
	/**
	 * When true, row checkboxes and the bottom delete bar are shown.
	 */
	private boolean isEdit = false;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collectionchapters);
		dialog   = new MyProgressDialog(this);
		mDatabase = new DatabaseImpl(this);
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// Toggles edit mode, switching the label and bottom bar, and redraws so every row shows or
		// hides its checkbox.
		final Button Button_edit = (Button) findViewById(R.id.Button_edit);
		Button_edit.setTextSize(15);
		Button_edit.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				isEdit = !isEdit;
				Button_edit.setText(isEdit ? "取消" : "管理");
				RelativeLayout RelativeLayout_bottom = (RelativeLayout) findViewById(R.id.RelativeLayout_bottom);
				RelativeLayout_bottom.setVisibility(isEdit ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		});
		
		// Marks every loaded item as checked; items from pages not yet loaded are not affected.
		Button button_selectall = (Button) findViewById(R.id.button_selectall);
		button_selectall.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				for (int i = 0; i < collHistoryItems.size(); i++)
				{
					collHistoryItems.get(i).setChecked(true);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		// Sends the checked album ids to the server and, only on success, removes them from the
		// local favorites and reloads from page 1.
		Button button_delete = (Button) findViewById(R.id.button_delete);
		button_delete.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String url = "http://www.audiobooks.example/DeleteCollectionGroup";
				String param = Utils.getParamBaseString(CollectionChaptersActivity.this);
				
				String userId = "userId=";
				AppData mAppData = AppData.getInstance();
				// Without a session the parameter is sent as a bare "userId=".
				if (mAppData.session != null)
				{
					userId += mAppData.session.getUserId();
				}
				
				String albumIds = "&albumIds=";
				String str = "";
				// Joins checked ids with spaces, e.g. ids 12 and 34 give "12 34", which URLEncoder
				// turns into "12+34".
				for (int i = 0; i < collHistoryItems.size(); i++)
				{
					CollHistoryItem collHistoryItem = collHistoryItems.get(i);
					if (collHistoryItem.isChecked())
					{
						str += collHistoryItem.getAlbumId();
						str += " ";
					}
				}
				try
				{
					albumIds += URLEncoder.encode(str.trim(), "utf-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
				url += "?" + userId + albumIds + "&" + param;
				
				RequestManager.RequestListener requestListener = new RequestManager.RequestListener()
				{
					@Override
					public void onSuccess(String strResult, String urlAdd, int actionId)
					{
						
						System.out.println("actionId:" + actionId + ", OnSucess!\n" + strResult);
						Toast.makeText(CollectionChaptersActivity.this, "删除收藏专辑成功", Toast.LENGTH_SHORT).show();
						// Relies on the checked flags still matching the rows that were sent,
						// since the list is only cleared later by onRefresh.
						for (int i = 0; i < collHistoryItems.size(); i++)
						{
							CollHistoryItem collHistoryItem = collHistoryItems.get(i);
							
							if (collHistoryItem.isChecked())
							{
								mDatabase.removeFromFavoritesAlbum(collHistoryItem.getAlbumId());
							}
						}
						onRefresh();
					}
					
					@Override
					public void onError(String errorMsg, String urlAdd, int actionId)
					{
						System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
						Toast.makeText(CollectionChaptersActivity.this, "删除收藏专辑失败", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onRequest()
					{
						System.out.println("request send...");
					}
				};
				RequestManager.getInstance().get(url, requestListener, 1);
				
			}
		});
		// Sets the bottom bar's initial visibility to match isEdit, which is false on creation.
		RelativeLayout RelativeLayout_bottom = (RelativeLayout) findViewById(R.id.RelativeLayout_bottom);
		RelativeLayout_bottom.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		
		// Shows the progress dialog before the first request; the load listener hides it on
		// success or error.
		Message msg = new Message();
		msg.what = CollectionChaptersActivity.showProgress;
		handler.sendMessage(msg);
		updateShowIndex();
	}
	
	/**
	 * Turns showProgress and hideProgress messages into opening or closing the shared dialog.
	 */
	static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case showProgress:
					dialog.showProgress();
					break;
				case hideProgress:
					dialog.colseDialog();
					break;
			}
		}
	};
	
	@Override
	protected void onDestroy()
	{
		// Closes the dialog, cancels any pending page request, and drops queued delayed refresh or
		// load-more runnables so none runs after destruction.
		if (null != dialog)
		{
			dialog.colseDialog();
		}
		if (null != mLoadControler)
		{
			mLoadControler.cancel();
		}
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Requests page pageNumber + 1 of the collection; the first call asks for page 1 with pageSize
	 * 8.
	 */
	private void updateShowIndex()
	{
		String url = "http://www.audiobooks.example/GetCollection";
		String param = Utils.getParamBaseString(CollectionChaptersActivity.this);
		
		String userId = "userId=";
		AppData mAppData = AppData.getInstance();
		if (mAppData.session != null)
		{
			userId += mAppData.session.getUserId();
		}
		
		String pageSizeStr = "&pageSize=";
		pageSizeStr += pageSize;
		
		String pageNumberStr = "&pageNumber=";
		pageNumberStr += (pageNumber + 1);
		
		url += "?" + userId + pageSizeStr + pageNumberStr + "&" + param;
		
		RequestManager.RequestListener requestListener = new RequestManager.RequestListener()
		{
			@Override
			public void onSuccess(String strResult, String urlAdd, int actionId)
			{
				
				System.out.println("actionId:" + actionId + ", OnSucess!\n" + strResult);
				// A reply while pageNumber is still zero is treated as a fresh first page, so
				// earlier rows are discarded.
				if (pageNumber == 0)
				{
					collHistoryItems.clear();
				}
				getCollectionChapters = JsonUtils.fromJson(strResult, new TypeToken<GetCollectionChapters>()
				{
				});
				
				// Paging state comes from the server, e.g. after a reply with pageNumber 3 the
				// next load-more asks for page 4.
				pageSize = getCollectionChapters.getCollHistory().getPageSize();
				pageCount = getCollectionChapters.getCollHistory().getEndNumber();
				pageNumber = getCollectionChapters.getCollHistory().getPageNumber();
				// With endNumber 3 and pageNumber 3, load-more is disabled; with pageNumber 2 it
				// stays enabled.
				if (pageCount <= pageNumber)
				{
					mListView.setPullLoadEnable(false);// 不能加载更多
				}
				else
				{
					mListView.setPullLoadEnable(true);
				}
				
				collHistoryItems.addAll(getCollectionChapters.getCollHistory().getAlbumCollHistory());
				// Copies each new album that the local database lacks into it, with an empty
				// description, so local favorites mirror the server list.
				for (int i = 0; i < getCollectionChapters.getCollHistory().getAlbumCollHistory().size(); i++)
				{
					CollHistoryItem collHistoryItem = getCollectionChapters.getCollHistory()
							.getAlbumCollHistory()
							.get(i);
					if (! mDatabase.hasFavoritesAlbum(collHistoryItem.getAlbumId()))
					{
						Album album = new Album();
						album.setAlbumId(collHistoryItem.getAlbumId());
						album.setAlbumName(collHistoryItem.getAlbumName());
						album.setAlbumCover(collHistoryItem.getAlbumCover());
						Artist artist = new Artist();
						artist.setArtistName(collHistoryItem.getArtistName());
						album.setArtist(artist);
						album.setAlbumDesc("");
						album.setAlbumChapter(collHistoryItem.getChapterNumber());
						mDatabase.addToFavoritesAlbum(album);
					}
				}
				// Redraws, ends the list's refresh or load animation, and hides the progress
				// dialog.
				mAdapter.notifyDataSetChanged();
				onLoad();
				Message msg = new Message();
				msg.what = CollectionChaptersActivity.hideProgress;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onError(String errorMsg, String urlAdd, int actionId)
			{
				System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
				// On failure the list keeps its rows and paging state; only the loading indicators
				// are stopped.
				onLoad();
				Message msg = new Message();
				msg.what = CollectionChaptersActivity.hideProgress;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onRequest()
			{
				System.out.println("request send...");
			}
		};
		mLoadControler = RequestManager.getInstance().get(url, requestListener, 1);
	}
	
	/**
	 * Stops both header and footer indicators and stores the current time in milliseconds as text
	 * for the refresh label.
	 */
	private void onLoad()
	{
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(System.currentTimeMillis() + "");
	}
	
	@Override
	public void onRefresh()
	{
		// After a 2 second delay, empties the list and resets pageNumber so updateShowIndex
		// fetches page 1 again.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				collHistoryItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		}, 2000);
	}
	
	@Override
	public void onLoadMore()
	{
		// After a 2 second delay, fetches the page after the last confirmed one without clearing
		// existing rows.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateShowIndex();
			}
		}, 2000);
	}
	
	class ShowListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return collHistoryItems.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the item; rows are read from collHistoryItems
			// directly.
			return position;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(CollectionChaptersActivity.this).inflate(R.layout.item_album, null);
			}
			final CollHistoryItem collHistoryItem = collHistoryItems.get(position);
			
			// Loads the cover into the row's image view, with 0 for both the default and the error
			// image.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(((ImageView) convertView.findViewById(R.id.imageView_album)), 0, 0);
			MOWTingShuApplication.getImageLoader().get(collHistoryItem.getAlbumCover(), listener);
			
			TextView textView = (TextView) convertView.findViewById(R.id.item_title);
			textView.setText(collHistoryItem.getAlbumName());
			TextView item_artist = (TextView) convertView.findViewById(R.id.item_artist);
			item_artist.setText(collHistoryItem.getArtistName());
			TextView item_hui = (TextView) convertView.findViewById(R.id.item_hui);
			item_hui.setText("共 " + collHistoryItem.getChapterNumber() + " 回");
			TextView item_download = (TextView) convertView.findViewById(R.id.item_download);
			item_download.setText(ConstantMethod.getFormatplayNumber(collHistoryItem.getPlayNumber()));
			
			// The downloaded marker is always hidden in this list.
			ImageView imageView_yixiazai = (ImageView) convertView.findViewById(R.id.imageView_yixiazai);
			imageView_yixiazai.setVisibility(View.GONE);
			
			CheckBox checkbox_current = (CheckBox) convertView.findViewById(R.id.checkbox_current);
			// Detaches the previous listener before setChecked so a recycled row does not write
			// this item's state into the item it showed before.
			checkbox_current.setOnCheckedChangeListener(null);
			checkbox_current.setChecked(collHistoryItem.isChecked());
			checkbox_current.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			checkbox_current.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Keeps the checked flag on the item itself, so it survives scrolling and is
					// what select-all and delete read.
					collHistoryItem.setChecked(isChecked);
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Local favorites store, created in onCreate and used by the load and delete listeners.
	 */
	private Database mDatabase;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Subtracts one from the list position, so position 1 opens the first item in
		// collHistoryItems.
		CollHistoryItem collHistoryItem = collHistoryItems.get(position - 1);
		Intent intent = new Intent(this, ChaptersActivity.class);
		Bundle b = new Bundle();
		Album album = new Album();
		album.setAlbumId(collHistoryItem.getAlbumId());
		album.setAlbumName(collHistoryItem.getAlbumName());
		album.setAlbumCover(collHistoryItem.getAlbumCover());
		album.setAlbumChapter(collHistoryItem.getChapterNumber());
		// Passes id, name, cover and chapter count to ChaptersActivity as a parcelable album under
		// the key "album".
		b.putParcelable("album", album);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reports the resume and pause of this activity to the analytics agent.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
