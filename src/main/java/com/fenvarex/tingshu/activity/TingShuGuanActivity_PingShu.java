/*
 * Drives the storytelling-hall index screen: category and "more" buttons, an auto-scrolling ad
 * carousel with indicator dots, a grid of hot albums, a list of specialty albums with play
 * buttons, and a grid of artists. On create, and again on each pull-to-refresh, updatePSIndex
 * requests the index JSON, stores it in tingShuGuanIndex and rebuilds every section from it. A
 * Timer started in onStart posts message 85 every three seconds to the activity's handler, which
 * advances the carousel once the index holds more than two ads. Progress is shown and hidden
 * through messages to MainActivity.handler around each request.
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
 * Acts as its own click listener for the static buttons and, once ads are loaded, as the
 * carousel's page listener.
 */
public class TingShuGuanActivity_PingShu extends Activity implements
		OnClickListener, OnPageChangeListener {

	/**
	 * Handle of the most recent request; each new request overwrites it, and onBackPressed cancels
	 * whichever is pending.
	 */
	private LoadControler mLoadControler = null;
	/**
	 * Null until the first successful index response; the carousel handler checks for null before
	 * touching it.
	 */
	private TingShuGuanIndex tingShuGuanIndex;

	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tingshuguan_pingshu);

		ImageButton imageButton_jingdian = (ImageButton) findViewById(R.id.imageButton_jingdian);
		imageButton_jingdian.setOnClickListener(this);
		ImageButton imageButton_xiayi = (ImageButton) findViewById(R.id.imageButton_xiayi);
		imageButton_xiayi.setOnClickListener(this);
		ImageButton imageButton_gongan = (ImageButton) findViewById(R.id.imageButton_gongan);
		imageButton_gongan.setOnClickListener(this);
		ImageButton imageButton_lishi = (ImageButton) findViewById(R.id.imageButton_lishi);
		imageButton_lishi.setOnClickListener(this);
		ImageButton imageButton_gulong = (ImageButton) findViewById(R.id.imageButton_gulong);
		imageButton_gulong.setOnClickListener(this);
		ImageButton imageButton_dongman = (ImageButton) findViewById(R.id.imageButton_dongman);
		imageButton_dongman.setOnClickListener(this);
		ImageButton imageButton_yueyu = (ImageButton) findViewById(R.id.imageButton_yueyu);
		imageButton_yueyu.setOnClickListener(this);
		ImageButton imageButton_btn_quanbu = (ImageButton) findViewById(R.id.imageButton_btn_quanbu);
		imageButton_btn_quanbu.setOnClickListener(this);

		Button Button_more_hot = (Button) findViewById(R.id.Button_more_hot);
		Button_more_hot.setTextSize(12);
		Button_more_hot.setOnClickListener(this);
		Button Button_more_specialty = (Button) findViewById(R.id.Button_more_specialty);
		Button_more_specialty.setTextSize(12);
		Button_more_specialty.setOnClickListener(this);
		Button Button_more_artist = (Button) findViewById(R.id.Button_more_artist);
		Button_more_artist.setTextSize(12);
		Button_more_artist.setOnClickListener(this);

		// Each onTouch call returns false, so the pager still handles the touch after the parent
		// is told not to intercept.
		viewPager = (ViewPager) findViewById(R.id.home_leminhui);
		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Keeps the enclosing scroll view from stealing the horizontal swipe from the
				// carousel.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}

		});
		// This listener holds only until viewPagerInitial registers the activity itself in its
		// place.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrollStateChanged(int i) {

			}

			public void onPageScrolled(int i, float arg1, int arg2) {
				viewPager.getParent().requestDisallowInterceptTouchEvent(true);
			}

			public void onPageSelected(int i) {

			}
		});

		// A showProgress message before a request is paired with hideProgress on both the success
		// and error paths.
		Message msg = new Message();
		msg.what = MainActivity.showProgress;
		MainActivity.handler.sendMessage(msg);
		// The request completes asynchronously; its callbacks fill the sections and send
		// hideProgress.
		updatePSIndex();

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
		mPullRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pulling down re-runs the same index request; its callbacks end the
						// refresh animation.
						new GetDataTask().execute();
					}
				});
		mScrollView = mPullRefreshScrollView.getRefreshableView();
	}

	// //initialize the viewpage's point
	private void viewPagerInitial() {
		ViewGroup group = (ViewGroup) findViewById(R.id.PhviewGroup);
		// Clearing first keeps a refresh from appending a second set of dots.
		group.removeAllViews();
		// One dot per ad; with zero ads the array is empty and no dot is drawn.
		tips = new ImageView[tingShuGuanIndex.getAdvs().size()];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LayoutParams(10, 10));
			tips[i] = imageView;
			// The first dot starts focused to match the start position set below, which maps to ad
			// 0.
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			LayoutParams layoutParams = new LayoutParams(
					new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			group.addView(imageView, layoutParams);
		}

		// 将imageViews存入数组
		if (viewPager != null) {
			viewPager.setBackgroundDrawable(null);
			mImageViews = new ImageView[tingShuGuanIndex.getAdvs().size()];
			for (int i = 0; i < mImageViews.length; i++) {
				ImageView imageView = new ImageView(this);
				// The bundled placeholder stays visible when the ad has no image URL or until the
				// remote image arrives.
				imageView.setImageResource(R.drawable.lunbotu);
				mImageViews[i] = imageView;
				imageView.setScaleType(ScaleType.CENTER_CROP);

				Adv adv = tingShuGuanIndex.getAdvs().get(i);
				if (adv.getAdvImg() != null) {
					ImageListener imageListener = ImageLoader.getImageListener(
							imageView, 0, 0);
					MOWTingShuApplication.getImageLoader().get(adv.getAdvImg(),
							imageListener);
				}
				imageView.getId();
			}

			// Carousel pages and ad data are passed together, so each page lines up with its ad by
			// index.
			viewPager.setAdapter(new AdvPagerAdapter(this, mImageViews,
					tingShuGuanIndex.getAdvs()));
			viewPager.setOnPageChangeListener(this);
			// Starts at a multiple of the ad count so that position modulo the count is 0; with 3
			// ads this is page 300.
			viewPager.setCurrentItem(mImageViews.length * 100);
		}

	}

	@Override
	protected void onStart() {
		// A fresh Timer is made on every start because onStop cancels the previous one, and a
		// cancelled Timer cannot be reused.
		timer = new Timer();
		timerTask = new TimerTask() {
			public void run() {
				Message message = handler.obtainMessage(85);
				message.sendToTarget();
			}
		};
		// First tick after 1 ms, then every 3000 ms; each tick only posts to the handler, so the
		// pager is touched on the main thread.
		timer.schedule(timerTask, 1, 3000);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Cancelling both stops the carousel ticks while the activity is not visible.
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onStop();
	}

	// 提交请求
	private void updatePSIndex() {

		String url = "http://www.audiobooks.example/PSIndex2";
		// Base parameters from Utils are the whole query string for this request.
		String param = Utils.getParamBaseString(this);

		// The trailing 1 is the action id, which the callbacks receive back and only print.
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + param, new RequestListener() {
					@Override
					public void onSuccess(String result, String reqUrl,int actionId) {
						System.out.println("actionId:" + actionId + ", OnSucess!\n"+ result);
						
						// Stamps the pull-to-refresh header with the time of this successful load.
						mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("上次更新时间："+RelativeDateFormat.format(System.currentTimeMillis()));
					
						// json to object
						tingShuGuanIndex = JsonUtils.fromJson(result,new TypeToken<TingShuGuanIndex>() {});
						// Runs before the sections below, so the carousel is rebuilt even when the
						// lists are empty.
						viewPagerInitial();
						
						// 处理热点
						
						final LinearLayout LinearLayout_hot02=(LinearLayout)findViewById(R.id.LinearLayout_hot02);
						final LinearLayout LinearLayout_hot03=(LinearLayout)findViewById(R.id.LinearLayout_hot03);
						// Both hot rows are cleared so a refresh replaces rather than appends the
						// album tiles.
						LinearLayout_hot02.removeAllViews();
						LinearLayout_hot03.removeAllViews();
						
						for(int i=0;i<tingShuGuanIndex.getHot().size();i++){
							
							final Album album=tingShuGuanIndex.getHot().get(i);
							LinearLayout hot = (LinearLayout) LayoutInflater.from(TingShuGuanActivity_PingShu.this).inflate(R.layout.item_tingshuguan_hot, null);
							// 设定专辑缩略图
							ImageView imageView=(ImageView)hot.findViewById(R.id.item_artist);
							// The listener is bound to this tile's image view, so the cover lands
							// on the right tile.
							ImageListener imageListener = ImageLoader.getImageListener(imageView, 0, 0);
							MOWTingShuApplication.getImageLoader().get(album.getAlbumCover(), imageListener);
							
							//设置weightSum
							hot.setWeightSum(1);
							
							//点播量
							TextView item_download =(TextView)hot.findViewById(R.id.item_download);
							item_download.setText(ConstantMethod.getFormatplayNumber(album.getPlayNumber()));
							
							//文件名称
							TextView TextView_name =(TextView)hot.findViewById(R.id.TextView_name);
							TextView_name.setText(album.getAlbumName());
							//主播名称
							TextView TextView_artist =(TextView)hot.findViewById(R.id.TextView_artist);
							TextView_artist.setText(album.getArtist().getArtistName());
							
							DisplayMetrics dm = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(dm);
					        int screenWidth = dm.widthPixels; // 获取屏幕分辨率宽度
					        // Three tiles per row with 30 px left for margins; on a 1080 px screen
					        // each tile and its square cover are (1080-30)/3 = 350 px.
					        int w=(screenWidth-30)/3;
							hot.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));
							//设置图片的宽高
							final ViewGroup.LayoutParams image_layoutParams=imageView.getLayoutParams();
							image_layoutParams.height=w;
							image_layoutParams.width=w;
							imageView.setLayoutParams(image_layoutParams);
							// The first three hot albums fill the upper row; every later one goes
							// to the lower row.
							if(i<3)
							LinearLayout_hot02.addView(hot);
							else
								LinearLayout_hot03.addView(hot);
							// Each tile captures its own final album, which ChaptersActivity
							// receives as the "album" parcel.
							hot.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Intent intent = new Intent(TingShuGuanActivity_PingShu.this,ChaptersActivity.class);
									Bundle b = new Bundle();
									b.putParcelable("album", album);
									intent.putExtras(b);
									startActivity(intent);
								}
							});
						}
						// 对specialty进行处理
						final LinearLayout LinearLayout_specialty=(LinearLayout)findViewById(R.id.LinearLayout_specialty);
						// Cleared for the same reason as the hot rows, so a refresh does not
						// duplicate entries.
						LinearLayout_specialty.removeAllViews();
						
						for(int i=0;i<tingShuGuanIndex.getSpecialty().size();i++){
							final Album album=tingShuGuanIndex.getSpecialty().get(i);
							LinearLayout specialty = (LinearLayout) LayoutInflater.from(TingShuGuanActivity_PingShu.this).inflate(R.layout.item_tingshuguan_specialty, null);
							
							ImageView imageView=(ImageView)specialty.findViewById(R.id.item_specialty);
							ImageListener imageListener = ImageLoader.getImageListener(imageView, 0, 0);
							MOWTingShuApplication.getImageLoader().get(album.getAlbumCover(), imageListener);
							
							specialty.setWeightSum(1);
							//设置标题
							TextView item_title =(TextView)specialty.findViewById(R.id.item_title);
							item_title.setText(album.getAlbumName());
							//设置作者（主播）
							TextView item_artist =(TextView)specialty.findViewById(R.id.item_artist);
							item_artist.setText(album.getArtist().getArtistName());
							//设置章节数
							TextView item_hui =(TextView)specialty.findViewById(R.id.item_hui);
							item_hui.setText("共 "+album.getChapterCount()+" 回");
							//设置点播量
							TextView item_download =(TextView)specialty.findViewById(R.id.item_download);
							item_download.setText(ConstantMethod.getFormatplayNumber(album.getPlayNumber()));
							//当最后一个item时隐藏分割线
							View view_sividing=specialty.findViewById(R.id.view_sividing);
							// Only the last entry hides its divider; INVISIBLE keeps its space, so
							// row heights stay equal.
							if(i==tingShuGuanIndex.getSpecialty().size()-1){
								view_sividing.setVisibility(View.INVISIBLE);
							}else{
								view_sividing.setVisibility(View.VISIBLE);
							}
							
							LinearLayout_specialty.addView(specialty);
							
							specialty.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Intent intent = new Intent(TingShuGuanActivity_PingShu.this,ChaptersActivity.class);
									Bundle b = new Bundle();
									b.putParcelable("album", album);
									intent.putExtras(b);
									startActivity(intent);
								}
							});
							
							//点击播放按钮
							ImageView imageButton_play =(ImageView)specialty.findViewById(R.id.imageButton_play);
							// Plays without opening the chapter list: a saved playlist named after
							// the album id is reused, otherwise chapters are fetched first.
							imageButton_play.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String playlistName = String.valueOf(album.getAlbumId());
									Database database = new DatabaseImpl(TingShuGuanActivity_PingShu.this);
		
									Playlist playlist = database.loadPlaylist(playlistName);
									// No saved playlist for this album, so getChaptersAndPlay
									// fetches chapters and opens the player itself.
									if(playlist == null){
										getChaptersAndPlay(album);
									}else{
										Intent intent = new Intent(TingShuGuanActivity_PingShu.this, PlayerActivity.class);
										PlaylistEntry selectedTrack = playlist.getSelectedTrack();
										
										//从数据库中第读取历史记录进度 
										Track t = database.queryChapterPlayHistorys(selectedTrack.getTrack().getId());
										// When history exists, the saved position is copied onto
										// the selected track before the engine receives the
										// playlist.
										if(t!=null){
											selectedTrack.getTrack().setProgress(t.getProgress());
										}
										// The playlist is opened and started before PlayerActivity
										// launches, so playback does not wait for the player
										// screen.
										MOWTingShuApplication.getInstance().getPlayerEngineInterface().openPlaylist(playlist);
										MOWTingShuApplication.getInstance().getPlayerEngineInterface().play();
										startActivity(intent);
									}
								}
							});							
						}
						
						// 对artist进行处理
						
						final LinearLayout LinearLayout_artist02=(LinearLayout)findViewById(R.id.LinearLayout_artist02);
						final LinearLayout LinearLayout_artist03=(LinearLayout)findViewById(R.id.LinearLayout_artist03);
						final LinearLayout LinearLayout_artist04=(LinearLayout)findViewById(R.id.LinearLayout_artist04);
						// All three artist rows are cleared before refilling.
						LinearLayout_artist02.removeAllViews();
						LinearLayout_artist03.removeAllViews();
						LinearLayout_artist04.removeAllViews();
						
						for(int i=0;i<tingShuGuanIndex.getArtist().size();i++){

							final Artist artist=tingShuGuanIndex.getArtist().get(i);
							RelativeLayout artistView = (RelativeLayout) LayoutInflater.from(TingShuGuanActivity_PingShu.this).inflate(R.layout.item_tingshuguan_artist, null);
							
							ImageView imageView=(ImageView)artistView.findViewById(R.id.item_artist_img);
							ImageListener imageListener = ImageLoader.getImageListener(imageView, 0, 0);
							MOWTingShuApplication.getImageLoader().get(artist.getArtistImg(), imageListener);
							//设置图片的宽高
							DisplayMetrics dm = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(dm);
					        int screenWidth = dm.widthPixels; // 获取屏幕分辨率宽度
					        // Two square tiles per row; on a 1080 px screen each is 540 by 540 px.
					        int w=screenWidth/2;
					        //设置layout的宽高
							artistView.setLayoutParams(new LayoutParams(w,w));

							//设置作者（主播）
							TextView textView_artistname =(TextView)artistView.findViewById(R.id.textView_artistname);
							textView_artistname.setText(artist.getArtistName());
							
							// Indexes 0 and 1 go to the first row, 2 and 3 to the second, and
							// every later artist, such as index 4, to the third.
							if(i<2)
							LinearLayout_artist02.addView(artistView);
							else if(i<4)
								LinearLayout_artist03.addView(artistView);
							else
								LinearLayout_artist04.addView(artistView);
							
							// Opens AlbumsActivity in artist mode with showArtist 1 and the tapped
							// artist.
							artistView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Intent intent = new Intent(TingShuGuanActivity_PingShu.this,AlbumsActivity.class);
									intent.putExtra("showArtist", 1);
									intent.putExtra("artist", artist);
									startActivity(intent);
								}
							});
						}
					
						// Pairs with the showProgress sent before the request, whether it came
						// from onCreate or from a refresh.
						Message msg = new Message();
						msg.what = MainActivity.hideProgress;
						MainActivity.handler.sendMessage(msg);
						
						// Ends the pull-to-refresh animation; on the first load, with no refresh
						// in progress, this has no visible effect.
						mPullRefreshScrollView.onRefreshComplete();
					}

					@Override
					public void onError(String errorMsg, String reqUrl,
							int actionId) {
						System.out
								.println("actionId:" + actionId + ", onError!\n" + errorMsg);

						// The error path hides the progress and ends the refresh too, so a failed
						// load does not leave the spinner up.
						Message msg = new Message();
						msg.what = MainActivity.hideProgress;
						MainActivity.handler.sendMessage(msg);
						mPullRefreshScrollView.onRefreshComplete();
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}

				}, 1);

	}

	/**
	 * Fetches an album's chapters, turns them into tracks and opens the player; used when no saved
	 * playlist exists for the album.
	 */
	private void getChaptersAndPlay(final Album album) {
		Message msg = new Message();
		msg.what = MainActivity.showProgress;
		MainActivity.handler.sendMessage(msg);

		String url = "http://www.audiobooks.example/GetChapters";
		String param = Utils.getParamBaseString(this);
		String param2 = "albumId=";
		param2 += album.getAlbumId();
		// Asks for page 1 with 1000 chapters per page, so only the first 1000 chapters of an album
		// are loaded.
		param2 += "&pageSize=" + 1000;
		param2 += "&pageNumber=" + 1;

		// 发送请求
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + param2 + "&" + param, new RequestListener() {
					@Override
					public void onSuccess(String result, String reqUrl,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + result);

						// json to object
						GetAlbumsRelevant getAlbumsRelevant = JsonUtils
								.fromJson(result,
										new TypeToken<GetAlbumsRelevant>() {
										});

						// 设置到PlayerActivity的相应数据上
						ArrayList<Track> allTracks = new ArrayList<Track>();
						// Each chapter becomes one Track, in the order the server returns them;
						// the artist name comes from the tapped album, not the response.
						for (int i = 0; i < getAlbumsRelevant.getChapters()
								.size(); i++) {
							Chapter chapter = getAlbumsRelevant.getChapters()
									.get(i);
							Track track = new Track();
							track.setId(chapter.getChapterId());
							track.setName(chapter.getChapterName());
							track.setArtistname(album.getArtist()
									.getArtistName());
							// Chapter length and size arrive as strings. A non-numeric value
							// throws NumberFormatException here, and the rest of this handler,
							// including the hideProgress message, does not run.
							track.setDuration(Integer.parseInt(chapter
									.getChapterLong()));
							track.setUrl(chapter.getChapterLocation());
							track.setStream(chapter.getChapterLocation());
							track.setSize(Double.parseDouble(chapter
									.getChapterSize()));
							track.setNumAlbum(chapter.getChapterIdx());
							allTracks.add(track);
						}
						// The converted tracks are attached to the album from the response, which
						// is what the player is handed.
						getAlbumsRelevant.getAlbum().setTracks(
								allTracks.toArray(new Track[] {}));

						Intent intent = new Intent(
								TingShuGuanActivity_PingShu.this,
								PlayerActivity.class);
						// The playlist put in the bundle is empty; the album and start index go
						// through AppData instead.
						Playlist playlist = new Playlist();

						AppData appData = AppData.getInstance();
						appData.playListAlbum = getAlbumsRelevant.getAlbum();
						// Playback starts at the first track in the list.
						appData.playIndex=0;
						Bundle b = new Bundle();
						b.putParcelable("playlist", playlist);
						intent.putExtras(b);
						startActivity(intent);

						// Sent only after startActivity, so the progress stays up until the player
						// screen is launched.
						Message msg = new Message();
						msg.what = MainActivity.hideProgress;
						MainActivity.handler.sendMessage(msg);
					}

					@Override
					public void onError(String errorMsg, String reqUrl,
							int actionId) {
						System.out
								.println("actionId:" + actionId + ", onError!\n" + errorMsg);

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

	@Override
	public void onClick(View v) {
		// Each category button maps to its content type; the all-categories button and the hot and
		// specialty "more" buttons all use 0.
		switch (v.getId()) {
		case R.id.imageButton_jingdian:
			ShowAlbumsActivity(1);
			break;
		case R.id.imageButton_xiayi:
			ShowAlbumsActivity(2);
			break;
		case R.id.imageButton_gongan:
			ShowAlbumsActivity(3);
			break;
		case R.id.imageButton_lishi:
			ShowAlbumsActivity(4);
			break;
		case R.id.imageButton_gulong:
			ShowAlbumsActivity(7);
			break;
		case R.id.imageButton_dongman:
			ShowAlbumsActivity(9);
			break;
		case R.id.imageButton_yueyu:
			ShowAlbumsActivity(10);
			break;
		case R.id.imageButton_btn_quanbu:
			ShowAlbumsActivity(0);
			break;
		case R.id.Button_more_hot:
			ShowAlbumsActivity(0);
			break;
		case R.id.Button_more_specialty:
			ShowAlbumsActivity(0);
			break;
		case R.id.Button_more_artist:
			// Switches the shared pager held in AppData to page 2 instead of starting a new
			// activity.
			AppData.getInstance().viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the album list in album mode with albumType 1; content_type picks the category, with 0
	 * used for the unfiltered lists.
	 */
	private void ShowAlbumsActivity(int content_type) {
		Intent intent = new Intent(this, AlbumsActivity.class);
		intent.putExtra("showArtist", 0);
		intent.putExtra("albumType", 1);
		intent.putExtra("contentType", content_type);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancels after the default back handling, so a pending index or chapter request does not
		// deliver to a finished screen.
		if (mLoadControler != null) {
			mLoadControler.cancel();
		}
	}

	private ViewPager viewPager;// 页卡内容
	private ImageView[] tips;

	private ImageView[] mImageViews;
	Timer timer;
	TimerTask timerTask;
	/**
	 * Set to the selected page by onPageSelected and recomputed from the pager by the handler on
	 * each tick.
	 */
	int i = 1;
	/**
	 * Receives the timer's message 85 on the main thread; any other message is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 85) {
				// Carousels with two or fewer ads, and any tick before the first load, are left
				// still.
				if(tingShuGuanIndex!=null&&tingShuGuanIndex.getAdvs().size()>2){
					// Moves on from the page shown, which starts at length*100: with 3 ads the
					// pager goes from 300 to 301, the second ad.
					i = viewPager.getCurrentItem() + 1;
					viewPager.setCurrentItem(i, true);
					i++;
				}
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Fires for swipes and timer moves alike, so the dots follow every page change.
	 */
	@Override
	public void onPageSelected(int position) {
		Log.i("error", "点点数量" + position);
		setImageBackground(position);
		i = position;
	}

	// 依次点亮小灯泡
	private void setImageBackground(int selectItems) {
		// Highlights only the dot of the selected position's ad (position modulo the ad count).
		// Every other dot is reset to unfocused.
		for (int i = 0; i < tips.length; i++) {
			// With 3 ads, position 301 gives 301 % 3 = 1, lighting the second dot.
			if (i == selectItems % tips.length) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i]
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	/**
	 * Reports this screen's resume to the analytics agent; it pairs with the call in onPause.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Ends the analytics session started in onResume.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * PullToRefreshScrollView刷新方法
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		/**
		 * Only launches the index request, which completes on its own callbacks; the task returns
		 * null and onPostExecute does nothing else.
		 */
		@Override
		protected String[] doInBackground(Void... params) {
			updatePSIndex();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}
}
