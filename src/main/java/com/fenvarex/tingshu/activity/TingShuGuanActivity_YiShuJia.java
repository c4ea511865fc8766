/*
 * Shows a paged list of artists in a two-column grid, loading each page from a remote artist index
 * over HTTP and opening the album screen for a tapped artist. onCreate sets up the pull-to-refresh
 * list, tells the host screen's handler to show progress and requests the first page.
 * updateArtistIndex builds the query from pageSize and pageNumber, and its callback appends the
 * artists, adopts the server's paging values and hides progress again. Refresh and load-more both
 * wait two seconds before requesting; refresh first empties the list and resets pageNumber to
 * zero.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.adapter.ArtistAdapter;
import com.fenvarex.tingshu.adapter.GridAdapter;
import com.fenvarex.tingshu.model.Artist;
import com.fenvarex.tingshu.model.ArtistIndex;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TingShuGuanActivity_YiShuJia extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener{
	private LoadControler mLoadControler = null;
	private ArrayList<Artist> artistItems = new ArrayList<Artist>();
	private ArtistAdapter mAdapter;
	private ArtistIndex artistIndex;
	private XListView mListView;
	private Handler mHandler;
	private int pageSize = 10;
	private int pageCount;
	/**
	 * Holds the last page number the server reported; 0 means nothing is loaded yet, and requests
	 * always ask for pageNumber + 1.
	 */
	private int pageNumber = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tingshuguan_yishujia);
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		
		
		mAdapter = new ArtistAdapter(this, artistItems);
		mAdapter = new ArtistAdapter(this, artistItems);
		// Wraps ArtistAdapter so that each list row shows two artists.
		GridAdapter<BaseAdapter> myAdapter = new GridAdapter<BaseAdapter>(this, mAdapter);
		myAdapter.setNumColumns(2);
		myAdapter.setOnItemClickListener(new GridAdapter.OnGridItemClickListener() {
			
			@Override
			public void onItemClick(int pos, int realPos) {
				// realPos is used to index artistItems directly, while pos is ignored.
				Artist artist = artistItems.get(realPos);
				Intent intent = new Intent(TingShuGuanActivity_YiShuJia.this, AlbumsActivity.class);
				intent.putExtra("showArtist", 1);
				intent.putExtra("artist", artist);
				startActivity(intent);
			}
		});
		mListView.setAdapter(myAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		
		// showProgress is sent before the request starts. Both onSuccess and onError send
		// hideProgress, so each show is followed by a hide once the request ends.
		Message msg = new Message();
		msg.what = MainActivity.showProgress;
		MainActivity.handler.sendMessage(msg);
		updateArtistIndex();
	}
	private void updateArtistIndex() {
		String url = "http://www.audiobooks.example/ArtistIndex";
		String commonParams = Utils.getParamBaseString(this);
		String params = "pageSize=";
		params += pageSize ;
		params += "&pageNumber=";
		// Example: with pageNumber 0 the query asks for page 1; once the server replies with
		// pageNumber 1, the next load-more asks for page 2.
		params += pageNumber+1;
		mLoadControler = RequestManager.getInstance().get(url+"?"+ params +"&"+commonParams, new RequestManager.RequestListener() {
			
			@Override
			public void onSuccess(String message, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", OnSucess!\n" + message);
				// A zero pageNumber means a first load or a refresh, so old entries are dropped
				// before the new page is appended.
				if(pageNumber == 0){
					artistItems.clear();
				}
				
				artistIndex = JsonUtils.fromJson(message, new TypeToken<ArtistIndex>(){});
				pageSize = artistIndex.getPage().getPageSize();
				pageCount = artistIndex.getPage().getEndNumber();
				pageNumber = artistIndex.getPage().getPageNumber();
				// pageCount holds the server's end number. For example, with an end number of 5
				// and page 5 just loaded, load-more is turned off.
				if(pageCount <= pageNumber){
					mListView.setPullLoadEnable(false);
				}else{
					mListView.setPullLoadEnable(true);
				}
				artistItems.addAll(artistIndex.getArtists());
				mAdapter.notifyDataSetChanged();
				// Ends the list's refresh and load-more indicators on both success and error.
				onLoad();
				Message msg = new Message();
				msg.what = MainActivity.hideProgress;
				MainActivity.handler.sendMessage(msg);
				
			}
			
			@Override
			public void onError(String message, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", onError!\n" + message);
				// pageNumber stays unchanged here, so the next load-more asks for the same page
				// again.
				onLoad();
				Message msg = new Message();
				msg.what = MainActivity.hideProgress;
				MainActivity.handler.sendMessage(msg);
			}

			@Override
			public void onRequest() {
				System.out.println("request send...");
			}
		}, 1);
	}
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The refresh time label gets the current time in epoch milliseconds as a string.
		mListView.setRefreshTime(System.currentTimeMillis()+"");
	}
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clearing here empties the grid at once, and resetting pageNumber makes the
				// request ask for page 1 and makes onSuccess clear the list again.
				artistItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateArtistIndex();
			}
		}, 2000);
	}
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Asks for the page after the last loaded one, because pageNumber still holds that
				// page's number.
				updateArtistIndex();
			}
		}, 2000);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	@Override
	public void onClick(View v) {
		v.getId();
		
		
	}
	@Override
    public void onResume() {
		super.onResume();
    	// Reports the session to Umeng analytics, paired with the onPause call below.
    	MobclickAgent.onResume(this);
    }
	@Override
    public void onPause() {
		super.onPause();
    	MobclickAgent.onPause(this);
    }
}
