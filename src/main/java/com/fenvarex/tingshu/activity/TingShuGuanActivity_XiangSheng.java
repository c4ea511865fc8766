/*
 * Builds a listening home screen from one index request and rebuilds it on each pull-to-refresh.
 * onCreate wires the category buttons and the ad pager, asks MainActivity.handler to show
 * progress, and calls updateXSIndex. Its success callback parses the reply into tingShuGuanIndex
 * and fills four areas: an ad pager with dot indicators (viewPagerInitial), a hot album grid, a
 * specialty album list with play buttons, and an artist grid. A Timer runs between onStart and
 * onStop and posts 0x55 to the handler every 3 seconds, which moves the pager on. Play buttons
 * either resume a playlist stored in the database or fetch the album's chapters through
 * getChaptersAndPlay and then open PlayerActivity.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestManager.RequestListener;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.adapter.AdvPagerAdapter;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Adv;
import com.fenvarex.tingshu.model.Artist;
import com.fenvarex.tingshu.model.Chapter;
import com.fenvarex.tingshu.model.GetAlbumsRelevant;
import com.fenvarex.tingshu.model.TingShuGuanIndex;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.RelativeDateFormat;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the category and "more" buttons, and becomes the ad pager's page
 * listener once viewPagerInitial has run, so onPageSelected keeps the dots and the field i in step
 * with the pager.
 */
public class TingShuGuanActivity_XiangSheng extends Activity implements OnClickListener,OnPageChangeListener {
	private ViewPager viewPager;
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	/**
	 * Holds the last parsed index reply. It stays null until the first successful request, so the
	 * handler checks it before reading the ads.
	 */
	private TingShuGuanIndex tingShuGuanIndex;
	/**
	 * Refers only to the most recent request, because both updateXSIndex and getChaptersAndPlay
	 * overwrite it. onBackPressed cancels that request.
	 */
	private LoadControler mLoadControler=null;
	private ImageView[] mImageViews;//图片集合
	private ImageView[] tips;	//点点集合
	/**
	 * Tracks the pager position. onPageSelected sets it to the selected page, and the handler sets
	 * it to the next page before each auto-advance.
	 */
	int i=1;
	Timer timer;
	TimerTask timerTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tingshuguan_xiangsheng);		
		
		ImageButton imageButton_jingdian = (ImageButton) findViewById(R.id.imageButton_jingdian);		
		imageButton_jingdian.setOnClickListener(this);

		ImageButton imageButton_chuantong = (ImageButton) findViewById(R.id.imageButton_chuantong);		
		imageButton_chuantong.setOnClickListener(this);	
		
		ImageButton imageButton_dankou = (ImageButton) findViewById(R.id.imageButton_dankou);		
		imageButton_dankou.setOnClickListener(this);
		
		ImageButton imageButton_quanbu = (ImageButton) findViewById(R.id.imageButton_quanbu);		
		imageButton_quanbu.setOnClickListener(this);
		
		Button Button_more_hot=(Button)findViewById(R.id.Button_more_hot);
		Button_more_hot.setTextSize(12);
		Button_more_hot.setOnClickListener(this);
		
		Button Button_more_specialty=(Button)findViewById(R.id.Button_more_specialty);
		Button_more_specialty.setTextSize(12);
		Button_more_specialty.setOnClickListener(this);
			
		Button Button_more_artist=(Button)findViewById(R.id.Button_more_artist);
		Button_more_artist.setTextSize(12);
		Button_more_artist.setOnClickListener(this);			
		
		viewPager = (ViewPager) findViewById(R.id.home_leminhui);
		// Asking the parent not to intercept stops the surrounding scroll view from taking
		// horizontal swipes meant for the pager. Returning false lets the pager still handle the
		// touch itself.
		viewPager.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}			
		});

		// This listener is replaced once data arrives, because viewPagerInitial calls
		// setOnPageChangeListener(this). From then on, the activity's own empty onPageScrolled
		// runs instead.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				viewPager.getParent().requestDisallowInterceptTouchEvent(true);//true根布局不拦截，false根布局拦截
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});		

		// This is sent before loading starts. Both request callbacks later send hideProgress, which
		// the comments mark as the curtain disappearing.
		Message msg = new Message();
		msg.what = MainActivity.showProgress;
		MainActivity.handler.sendMessage(msg);
		
		updateXSIndex();
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull-to-refresh reruns the same index request. The spinner is stopped by the
				// request callbacks, which call onRefreshComplete on both success and error, not
				// by this task.
				new GetDataTask().execute();
			}
		});
		
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// This only starts the request and returns null, so onPostExecute has no result to act
			// on.
			updateXSIndex();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}

	
	/**
	 * Rebuilds the dot row and the ad image pages from tingShuGuanIndex. It must run after the
	 * index has been parsed, since both arrays are sized from getAdvs().
	 */
	private void viewPagerInitial(){			
		ViewGroup group = (ViewGroup)findViewById(R.id.PhviewGroup);			
		// Clearing the group first keeps a refresh from adding a second set of dots next to the
		// old ones.
		group.removeAllViews();
		tips = new ImageView[tingShuGuanIndex.getAdvs().size()];	
		for(int i=0; i<tips.length; i++){
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LayoutParams(10,10));			
			
			tips[i] = imageView;
			// Dot 0 starts focused, which matches the start page chosen below. With 5 ads the
			// start page is 500, and 500 % 5 = 0.
			if(i == 0){
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			}else{
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}		

			LayoutParams layoutParams = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5; //点点间距
			layoutParams.rightMargin = 5; //点点间距
			// addView uses the wrap-content params with 5-pixel side margins passed here.
			group.addView(imageView,layoutParams);
		}
		
		if(viewPager != null){
			viewPager.setBackgroundDrawable(null);
			mImageViews = new ImageView[tingShuGuanIndex.getAdvs().size()];   
			for(int i=0;i<mImageViews.length;i++){	
				ImageView imageView = new ImageView(this);
				// The bundled placeholder shows until the ad image loads. Ads without an image URL
				// keep the placeholder.
				imageView.setImageResource(R.drawable.lunbotu);		
				mImageViews[i]=imageView;
				imageView.setScaleType(ScaleType.CENTER_CROP);
			    Adv adv=tingShuGuanIndex.getAdvs().get(i);
				if(adv.getAdvImg()!=null)
	            {
	                // Passing 0 for both the default and error images means no replacement image
	                // is set while loading or when loading fails.
	                ImageListener listener = ImageLoader.getImageListener(imageView,0,0);
					MOWTingShuApplication.getImageLoader().get(adv.getAdvImg(), listener);
				}
			    
				imageView.getId();
			}						
			// The adapter gets the image views and the ad list in the same order, so page content
			// and ad data line up by index.
			viewPager.setAdapter(new AdvPagerAdapter(this, mImageViews,tingShuGuanIndex.getAdvs()));
			viewPager.setOnPageChangeListener(this);
			// Starting at length*100 puts the pager far from page 0. For example, with 4 ads it
			// starts at page 400, and 400 % 4 = 0 selects the first dot.
			viewPager.setCurrentItem(mImageViews.length*100);
		}		
	}		
	
	
	@Override
	protected void onStart() {
		// A new Timer is made on every start because onStop cancels the old one, and a cancelled
		// java.util.Timer cannot be scheduled again.
		timer = new Timer();		
		timerTask=new TimerTask() {
			
			@Override
			public void run() {
				
				// The task runs on the Timer's own thread, so it does not touch the pager
				// directly. It posts 0x55 to the handler, which runs on the thread whose looper it
				// was created with, here the main thread.
				Message msg = handler.obtainMessage(0x55);		        			
				msg.sendToTarget();
			}
			
		};
		
		// The first tick comes after 1 ms, then one every 3000 ms until onStop cancels the task
		// and the timer.
		timer.schedule(timerTask, 1,3000);
		
		super.onStart();
	}


	@Override
	protected void onStop() {
		// Cancelling both stops the auto-advance while the activity is not visible. onStart
		// schedules fresh instances.
		if(timerTask!=null)
		{
			timerTask.cancel();
		}			
		
		if(timer!=null)
		{
			timer.cancel();			
		}
		
		super.onStop();
	}


    // 定时轮播广告
    Handler handler=new Handler(){
		
		// Auto-advance only happens when more than 2 ads are loaded. With 0, 1 or 2 ads, or before
		// any data has arrived, the message is ignored.
		public void handleMessage(Message msg) {
			if (msg.what == 0x55) {
				if(tingShuGuanIndex!=null){
				if (tingShuGuanIndex.getAdvs().size()>2) {
					// Moves on from the page shown. For example, with 5 ads at page 500, the
					// pager goes to page 501.
					i=viewPager.getCurrentItem()+1;
					viewPager.setCurrentItem(i, true);
					i++;
				} 
				}
			}
		};
	};

	

	/**
	 * Sends a GET for the index, with the shared base parameters from Utils appended as the query
	 * string. The callbacks fill the page and then hide the progress overlay and end
	 * pull-to-refresh.
	 */
	private void updateXSIndex()
	{
	   String url="http://www.listen-app.example/XSIndex2";
	   String params=Utils.getParamBaseString(this);
	   
	   mLoadControler =RequestManager.getInstance().get(url+"?"+params,new RequestListener() {
			
			@Override
			public void onSuccess(String content, String url, int actionId) {
				System.out.println("actionId:"+actionId+", OnSucess!\n"+content);
				
				// The "last updated" label is set from the current time, formatted by
				// RelativeDateFormat.
				mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("上次更新时间："+RelativeDateFormat.format(System.currentTimeMillis()));
			
			    // Each success replaces the whole index, and the sections below are all rebuilt
			    // from it.
			    tingShuGuanIndex = JsonUtils.fromJson(content, new TypeToken<TingShuGuanIndex>(){}); 
			    
				viewPagerInitial();			   
			    
				/*大家都在听开始*/
				LinearLayout LinearLayout_hot02=(LinearLayout)findViewById(R.id.LinearLayout_hot02);
				LinearLayout LinearLayout_hot03=(LinearLayout)findViewById(R.id.LinearLayout_hot03);
				// Both hot rows are cleared so a refresh replaces items instead of adding to them.
				LinearLayout_hot02.removeAllViews();
				LinearLayout_hot03.removeAllViews();
				
				for (int i = 0; i < tingShuGuanIndex.getHot().size(); i++) {
					final Album album=tingShuGuanIndex.getHot().get(i);					
					LinearLayout hot=(LinearLayout)LayoutInflater.from(TingShuGuanActivity_XiangSheng.this).inflate(R.layout.item_tingshuguan_hot,null);
					ImageView imageView=(ImageView)hot.findViewById(R.id.item_artist);

		            ImageListener listener = ImageLoader.getImageListener(imageView,0,0);
					MOWTingShuApplication.getImageLoader().get(album.getAlbumCover(), listener);

					// setWeightSum(1) takes effect on the item's own children, which are arranged
					// by the inflated layout.
					hot.setWeightSum(1);
					TextView item_download=(TextView)hot.findViewById(R.id.item_download);
					item_download.setText(ConstantMethod.getFormatplayNumber(album.getPlayNumber()));
					TextView TextView_name=(TextView)hot.findViewById(R.id.TextView_name);
					TextView_name.setText(album.getAlbumName());
					TextView TextView_artist=(TextView)hot.findViewById(R.id.TextView_artist);
					TextView_artist.setText(album.getArtist().getArtistName());

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int amendment=30;
					// Each hot item gets a third of the screen width after 30 pixels are set
					// aside. For example, 1080 px gives (1080-30)/3 = 350 px per item.
					int width=(dm.widthPixels-amendment)/3;
					hot.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
					
					ViewGroup.LayoutParams image_layoutParams = imageView.getLayoutParams();
					// The cover is made square, with the item's width as its height.
					image_layoutParams.height=width;
					image_layoutParams.width=width;
					imageView.setLayoutParams(image_layoutParams);
					
					// Items 0 to 2 go in the first row, and every later item goes in the second
					// row.
					if (i<3) 
					{					
						LinearLayout_hot02.addView(hot);
					}else{
						LinearLayout_hot03.addView(hot);
					}
					
					// The album is captured as a final local, so each item's listener opens
					// ChaptersActivity with its own album parcel.
					hot.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {							 
							Intent intent = new Intent(TingShuGuanActivity_XiangSheng.this,ChaptersActivity.class);
							
							Bundle b = new Bundle();
							b.putParcelable("album", album);
							intent.putExtras(b);							
							startActivity(intent);
						}
					});
					
				}
				/*大家都在听结束*/
				
				LinearLayout LinearLayout_specialty=(LinearLayout)findViewById(R.id.LinearLayout_specialty);
				// Clearing the list first lets a refresh replace the specialty items instead of
				// adding to them.
				LinearLayout_specialty.removeAllViews();
				for (int i = 0; i < tingShuGuanIndex.getSpecialty().size(); i++) {
					final Album album=tingShuGuanIndex.getSpecialty().get(i);
					LinearLayout specialty=(LinearLayout)LayoutInflater.from(TingShuGuanActivity_XiangSheng.this).inflate(R.layout.item_tingshuguan_specialty,null);
					ImageView item_specialty=(ImageView)specialty.findViewById(R.id.item_specialty);
		            ImageListener listener = ImageLoader.getImageListener(item_specialty,0,0);
					MOWTingShuApplication.getImageLoader().get(album.getAlbumCover(), listener);
					specialty.setWeightSum(1);
					
					TextView item_title=(TextView)specialty.findViewById(R.id.item_title);
					item_title.setText(album.getAlbumName());
					TextView item_artist=(TextView)specialty.findViewById(R.id.item_artist);
					item_artist.setText(album.getArtist().getArtistName());
					
					TextView item_hui=(TextView)specialty.findViewById(R.id.item_hui);
					// Shows the chapter count from the album, for example "共 12 回" for 12
					// chapters.
					item_hui.setText("共 "+ album.getChapterCount() + " 回");
					
					TextView item_download=(TextView)specialty.findViewById(R.id.item_download);
					item_download.setText(ConstantMethod.getFormatplayNumber(album.getPlayNumber()));
					
					View view_sividing=specialty.findViewById(R.id.view_sividing);
					// The divider is hidden only under the last item. For example, with 4 items
					// only index 3 has it hidden.
					if (i==tingShuGuanIndex.getSpecialty().size()-1) {
						view_sividing.setVisibility(View.INVISIBLE);
					} else {						
						view_sividing.setVisibility(View.VISIBLE);
					}
					LinearLayout_specialty.addView(specialty);
					
					specialty.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(TingShuGuanActivity_XiangSheng.this,ChaptersActivity.class);							
							Bundle b = new Bundle();
							b.putParcelable("album", album);
							intent.putExtras(b);							
							startActivity(intent);
					
						}
					});
					
					/*添加点播事件*/
					ImageView imageButton_play=(ImageView)specialty.findViewById(R.id.imageButton_play);
					imageButton_play.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							// The playlist name is the album id as a string, so an album played
							// before is found by its id.
							String playlistName = album.getAlbumId()+"";						
							Database database = new DatabaseImpl(TingShuGuanActivity_XiangSheng.this);
							Playlist playlist = database.loadPlaylist(playlistName);
							// If no stored playlist exists, the chapters are fetched and playback
							// starts from the first one.
							if (playlist==null) {
								getChaptersAndPlay(album);
							}else {
								Intent intent = new Intent(TingShuGuanActivity_XiangSheng.this,PlayerActivity.class);						
								// A stored playlist is opened in the shared player engine. The
								// selected track's progress is then restored from play history
								// when a record exists, before play() is called.
								MOWTingShuApplication.getInstance().getPlayerEngineInterface().openPlaylist(playlist);																				
								PlaylistEntry playlistEntry = playlist.getSelectedTrack();								
								Track track = database.queryChapterPlayHistorys(playlistEntry.getTrack().getId());
								if (track!=null) {
									playlistEntry.getTrack().setProgress(track.getProgress());//查询progress						
								}									
								MOWTingShuApplication.getInstance().getPlayerEngineInterface().play();
								startActivity(intent);
							}
						}
					});
									
				}

				/*名家推荐开始*/				
				LinearLayout LinearLayout_artist02=(LinearLayout)findViewById(R.id.LinearLayout_artist02);
				LinearLayout LinearLayout_artist03=(LinearLayout)findViewById(R.id.LinearLayout_artist03);
				LinearLayout LinearLayout_artist04=(LinearLayout)findViewById(R.id.LinearLayout_artist04);
				LinearLayout_artist02.removeAllViews();
				LinearLayout_artist03.removeAllViews();
				LinearLayout_artist04.removeAllViews();
				
				// Builds the artist grid. Each artist opens AlbumsActivity with showArtist set to
				// 1 and the artist object as an extra.
				for (int i = 0; i < tingShuGuanIndex.getArtist().size(); i++) {
								
					final Artist artist=tingShuGuanIndex.getArtist().get(i);
					RelativeLayout artistView=(RelativeLayout)LayoutInflater.from(TingShuGuanActivity_XiangSheng.this).inflate(R.layout.item_tingshuguan_artist,null);
					ImageView imageView=(ImageView)artistView.findViewById(R.id.item_artist_img);
		            ImageListener listener = ImageLoader.getImageListener(imageView,0,0);
					MOWTingShuApplication.getImageLoader().get(artist.getArtistImg(), listener);
					
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);					
					// Each artist tile is a square half the screen wide. For example, 1080 px
					// gives 540×540.
					int width = dm.widthPixels / 2;					
					artistView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		
					TextView textView_artistname=(TextView)artistView.findViewById(R.id.textView_artistname);
					textView_artistname.setText(artist.getArtistName());
					// Artists 0 and 1 fill the first row, 2 and 3 the second, and every later
					// artist goes in the third.
					if (i<2) 
					{						
						LinearLayout_artist02.addView(artistView);
					}else if (i>1&&i<4) {
						LinearLayout_artist03.addView(artistView);
					}else {						
						LinearLayout_artist04.addView(artistView);
					}
					artistView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(TingShuGuanActivity_XiangSheng.this,AlbumsActivity.class);
							intent.putExtra("showArtist", 1);
							intent.putExtra("artist", artist);
							startActivity(intent);
							
						}
					});
					
				}				
				/*名家推荐结束*/

				Message msg = new Message();
				msg.what = MainActivity.hideProgress;
				MainActivity.handler.sendMessage(msg);//幕布消失
				mPullRefreshScrollView.onRefreshComplete();
			}
			
			@Override
			public void onRequest() {
				System.out.println("request send...");
				
			}
			
			@Override
			public void onError(String errStr, String url, int actionId) {
				System.out.println("actionId:"+actionId+", onError!\n"+errStr);
				
				Message msg = new Message();
				msg.what = MainActivity.hideProgress;
				MainActivity.handler.sendMessage(msg);//幕布消失
				mPullRefreshScrollView.onRefreshComplete();
			}
		},1);//1为ActionId
		
	}	
	
	//getchapters
	private void getChaptersAndPlay(final Album album)
	{
		Message msg = new Message();
		msg.what = MainActivity.showProgress;
		MainActivity.handler.sendMessage(msg);
		
		String url="http://www.listen-app.example/GetChapters";
		String params=Utils.getParamBaseString(this);
		
		String pageParam="albumId=";
		pageParam+=album.getAlbumId();
		pageParam+="&pageSize=1000&pageNumber=1";
		
		mLoadControler =RequestManager.getInstance().get(url+"?"+pageParam+"&"+params,new RequestListener() {
			
			@Override
			public void onSuccess(String content, String url, int actionId) {
				System.out.println("actionId:"+actionId+", OnSucess!\n"+content);
				GetAlbumsRelevant getAlbumsRelevant = JsonUtils.fromJson(content, new TypeToken<GetAlbumsRelevant>(){});
				ArrayList<Track> tracks = new ArrayList<Track>();
				
				// Each Chapter becomes a Track. The chapter's location is used as both the URL and
				// the stream, and the album's artist name is given to every track.
				for(int i=0;i<getAlbumsRelevant.getChapters().size();i++){						
					Chapter chapter = getAlbumsRelevant.getChapters().get(i);					
					Track track = new Track();
					track.setId(chapter.getChapterId());
					track.setName(chapter.getChapterName());
					track.setArtistname(album.getArtist().getArtistName());
					// Chapter length and size are strings, and they must be numeric.
					// Integer.parseInt and Double.parseDouble throw NumberFormatException
					// otherwise.
					track.setDuration(Integer.parseInt(chapter.getChapterLong()));
					track.setUrl(chapter.getChapterLocation());
					track.setStream(chapter.getChapterLocation());				
					track.setSize(Double.parseDouble(chapter.getChapterSize()));
					track.setNumAlbum(chapter.getChapterIdx());
					tracks.add(track);
				}
				// The album gets the tracks as an array, in the order the server returned the
				// chapters.
				getAlbumsRelevant.getAlbum().setTracks(tracks.toArray(new Track[0]));				
									
				Intent intent = new Intent(TingShuGuanActivity_XiangSheng.this,PlayerActivity.class);
				Playlist playlist = new Playlist();
				AppData appData = AppData.getInstance();
				// The player gets the album and start index (0, the first chapter) through the
				// AppData singleton. The Playlist put in the bundle is created here with nothing
				// added to it.
				appData.playListAlbum = getAlbumsRelevant.getAlbum();				
				appData.playIndex = 0;				
				Bundle b = new Bundle();
				
				b.putParcelable("playlist", playlist);
				intent.putExtras(b);
				startActivity(intent);
				
				Message msg = new Message();
				msg.what = MainActivity.hideProgress;
				MainActivity.handler.sendMessage(msg);//幕布消失
			}
			
			@Override
			public void onRequest() {
				System.out.println("request send...");
				
			}
			
			@Override
			public void onError(String errStr, String url, int actionId) {
				System.out.println("actionId:"+actionId+", onError!\n"+errStr);
				
				Message msg = new Message();
				msg.what = MainActivity.hideProgress;
				MainActivity.handler.sendMessage(msg);//幕布消失
			}
		},1);//1为ActionId	
	}	
	
	
	@Override
	public void onClick(View v) {
		// Maps the buttons to album filters: the button sets pass 1, 2 or 3, while "all" and the
		// more-hot and more-specialty buttons pass 0. More-artist instead switches the shared
		// AppData pager to page 2.
		switch (v.getId()) {
		case R.id.imageButton_jingdian:
			ShowAlbumsActivity(1);
			break;
		case R.id.Button_more_hot:
			ShowAlbumsActivity(0);
			break;
		case R.id.Button_more_specialty:
			ShowAlbumsActivity(0);
			break;
		case R.id.Button_more_artist:
			AppData.getInstance().viewPager.setCurrentItem(2);
			break;
		case R.id.imageButton_chuantong:
			ShowAlbumsActivity(2);
			break;
		case R.id.imageButton_dankou:
			ShowAlbumsActivity(3);
			break;
		case R.id.imageButton_quanbu:
			ShowAlbumsActivity(0);
			break;
		}
	}  
	
	/**
	 * Every category screen is opened with showArtist set to 0 and albumType set to 2. Only
	 * contentType changes from one button to the next.
	 */
	private void ShowAlbumsActivity(int contentType){
		Intent intent = new Intent(TingShuGuanActivity_XiangSheng.this,AlbumsActivity.class);
		intent.putExtra("showArtist", 0);		
		intent.putExtra("albumType", 2);
		intent.putExtra("contentType", contentType);
		startActivity(intent);
	}
	
	
	@Override
	public void onBackPressed() {	

		super.onBackPressed();

		// Cancels whichever request was started last, either the index or the chapter request.
		if(mLoadControler!=null){
			mLoadControler.cancel();
		}
	}


	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}


	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}


	@Override
	public void onPageSelected(int position) {
		Log.i("error", "点点数量"+ position);
		setImageBackground(position);	
		// Keeps i in step with the page the user or the timer moved to, so the next auto-advance
		// starts from there.
		i=position;
	}
	    
	/**
	 * Highlights the dot of the selected page's ad (page modulo the ad count); every other dot is
	 * unfocused.
	 */
	private void setImageBackground(int selectItems){
		// Only one dot is focused. For example, with 3 ads page 301 focuses dot 301 % 3 = 2. tips
		// must already be built by viewPagerInitial.
		for(int i=0; i<tips.length; i++){
			if(i == selectItems % tips.length){
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			}else{
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics session is resumed here and paused in onPause, so the two calls stay
		// paired with the activity's lifecycle.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
