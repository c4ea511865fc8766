/*
 * Hosts the app's five-tab shell as an ActivityGroup in which each tab runs its own child
 * activity, except the middle tab, which opens the full player instead. onCreate wires the tabs
 * and their selected or unselected styling, the spinning album-cover animation, a once-a-day
 * refresh of hot search keywords cached in default shared preferences, and a push-message receiver
 * that onDestroy unregisters. onResume shows and spins the cover only while the shared player
 * engine is playing. Every back-key path leads to one exit confirmation, which stops playback and
 * downloads and then kills the process after a short delay.
 */
package com.fenvarex.tingshu.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.pelrito.youtui_template.YtTemplate;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.volley.toolbox.ImageLoader;
import com.fenvarex.tingshu.ExampleUtil;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.ui.CircleImageView;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.util.DialogHelper;
import com.fenvarex.tingshu.util.UpdateManager;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.service.DownloadService;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class MainActivity extends ActivityGroup {
	private Animation operatingAnim;
	private UpdateManager mUpdateManager;
	private CircleImageView playImageView;
	private TabWidget tabWidget;
	private LoadControler mLoadControler = null;
	//progressDialog
	public static final int showProgress = 0;
	public static final int hideProgress = 1;
	/**
	 * Static, so other code can post showProgress or hideProgress to it. Both cases act on the
	 * static dialog, which is assigned only in onCreate and is replaced there each time by a
	 * dialog bound to the newest MainActivity, so onCreate must have run before either message is
	 * posted.
	 */
	static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case showProgress:
				dialog.showProgress();
				break;
			case hideProgress:
				dialog.colseDialog();
				break;
			}
		}
	};	
	static MyProgressDialog dialog;	
	//推送新闻相关
	public static boolean isForeground = false;
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	private MessageReceiver mMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		AppData appData = AppData.getInstance();
		// Registering this instance in AppData lets the exit path finish it later through
		// appData.mainActivity.
		appData.mainActivity = this;
		dialog = new MyProgressDialog(this);
		TabHost t = (TabHost) findViewById(android.R.id.tabhost);
		// Setup with the local activity manager is needed for tabs whose content is an Intent, so
		// that each tab's activity is launched inside this group.
		t.setup(getLocalActivityManager());
		t.setPadding(0,0,0,0);
		tabWidget = t.getTabWidget();
		//为每一个tab指定layout  
		//wozaiting		
		View tab1 = LayoutInflater.from(this).inflate(R.layout.tabmini, null);
		TextView text1 = (TextView) tab1.findViewById(R.id.tab_label);
		text1.setText(getResources().getString(R.string.tab_wozaiting));
		ImageView imageView1 = (ImageView) tab1.findViewById(R.id.tab_imageView);
		imageView1.setBackgroundResource(R.drawable.wozaitingbutton);		

		//tingshuguan
		View tab2 = LayoutInflater.from(this).inflate(R.layout.tabmini, null);
		TextView text2 = (TextView) tab2.findViewById(R.id.tab_label);
		text2.setText(getResources().getString(R.string.tab_tingshuguan));
		ImageView imageView2 = (ImageView) tab2.findViewById(R.id.tab_imageView);
		imageView2.setBackgroundResource(R.drawable.tingshuguanbutton);
		
		//middletab
		View tabmid = LayoutInflater.from(this).inflate(R.layout.tabplay, null);
		//for empty
		TextView textmid = (TextView) tabmid.findViewById(R.id.tab_label);
		textmid.setText("");
		//for image
		ImageView imageViewmid = (ImageView) tabmid.findViewById(R.id.tab_imageView);
		imageViewmid.setBackgroundResource(R.drawable.tab_playbutton);
		//for albumCircle
		playImageView = (CircleImageView) tabmid.findViewById(R.id.tab_imageView_album);

		//yanchu
		View tab3 = LayoutInflater.from(this).inflate(R.layout.tabmini, null);
		TextView text3 = (TextView) tab3.findViewById(R.id.tab_label);
		text3.setText(getResources().getString(R.string.tab_yanchu));
		ImageView imageView3 = (ImageView) tab3.findViewById(R.id.tab_imageView);
		imageView3.setBackgroundResource(R.drawable.yanchubutton);
		
		//shequ
		View tab4 = LayoutInflater.from(this).inflate(R.layout.tabmini, null);
		TextView text4 = (TextView) tab4.findViewById(R.id.tab_label);
		text4.setText(getResources().getString(R.string.tab_shequ));
		ImageView imageView4 = (ImageView) tab4.findViewById(R.id.tab_imageView);
		imageView4.setBackgroundResource(R.drawable.shequbutton);

		// 在第一个tab上绑定一个intent
		t.setup();
		t.addTab(t.newTabSpec("1").setIndicator(tab1).setContent(new Intent(this, WoZaiTingActivity.class)));

		// 在第二个tab上绑定一个intent
		t.addTab(t.newTabSpec("2").setIndicator(tab2).setContent(new Intent(this, TingShuGuanActivity.class)));

		// 在第三个tab上绑定一个intent
		t.addTab(t.newTabSpec("mid").setIndicator(tabmid).setContent(new Intent(this, EmptyPlayerActivity.class)));

		// 在第四个tab上绑定一个intent
		t.addTab(t.newTabSpec("3").setIndicator(tab3).setContent(new Intent(this, YanChuActivity.class)));

		// 在第五个tab上绑定一个intent
		t.addTab(t.newTabSpec("4").setIndicator(tab4).setContent(new Intent(this, SheQuActivity.class)));
		// Indices follow the order of addTab: 0 WoZaiTing, 1 TingShuGuan, 2 middle, 3 YanChu and 4
		// SheQu, so the app opens on TingShuGuan.
		t.setCurrentTab(1);

		// A click listener set on the middle indicator replaces the usual tab switch. Tapping it
		// starts PlayerActivity on top instead of making tab 2 current, so EmptyPlayerActivity
		// only serves as placeholder content.
		tabWidget.getChildAt(2).setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setClass(MainActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});

		// This first pass applies the text style to every label and gives the selected color and
		// state only to the current tab's label and icon. The change listener below repeats the
		// coloring but does not reapply the style.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tab_label);
			ImageView imageView = (ImageView) tabWidget.getChildAt(i).findViewById(R.id.tab_imageView);
			tv.setTextAppearance(this, R.style.style_discuss_tab);
			if(i == t.getCurrentTab()) {
				tv.setTextColor(getResources().getColorStateList(R.color.headcolor_selected));
				imageView.setSelected(true);
			}
			else{
				tv.setTextColor(getResources().getColorStateList(R.color.headcolor_unselected));
				imageView.setSelected(false);	
			}		
		}
		// Runs after every switch and recolors all five tabs, so exactly one label and icon show
		// as selected.
		t.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tab_label);
					ImageView imageView = (ImageView) tabWidget.getChildAt(i).findViewById(R.id.tab_imageView);
					if(i == t.getCurrentTab()) {
						tv.setTextColor(getResources().getColorStateList(R.color.headcolor_selected));
						imageView.setSelected(true);
					}
					else{
						tv.setTextColor(getResources().getColorStateList(R.color.headcolor_unselected));
						imageView.setSelected(false);	
					}		
				}
			}
		});
		//动画初始化
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		// A linear interpolator keeps the cover turning at a constant speed instead of easing in
		// and out on each cycle.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		//热搜关键词
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		long time = sharedPreferences.getLong(Utils.MOW_HOTSEARCHKEY_TIME, 0);
		final Date date = new Date();
		// 24*3600*1000 is 86,400,000 ms, which is one day. If no time is stored, the default of 0
		// makes the difference the full current epoch time, so the first launch always fetches. If
		// the last fetch was at 10:00 yesterday and it is now 09:00, the gap is 23 h and nothing
		// is fetched.
		if (date.getTime() - time > 24*3600*1000) {
			//超过一天则更新热搜关键词
			updateSearchKey();
		}
		//注册通知接收器
		registerMessageReceiver();
	}
	/**
	 * Fetches the hot search keywords using the shared common parameters and caches the raw
	 * response together with the fetch time. The timestamp is written only on success, so a failed
	 * request is tried again on the next onCreate.
	 */
	private void updateSearchKey() {
		//设置HotsearchKey
		final String url = "http://www.audiobooks.example/MOWHotSearchKey";
		String commonParams = Utils.getParamBaseString(this);
		mLoadControler = RequestManager.getInstance().get(url + "?" + commonParams, new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String response, String url, int actionId) {
				System.out.println("actionId:"+actionId+", OnSucess!\n"+response);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				sharedPreferences.edit().putString(Utils.MOW_HOTSEARCHKEY, response).commit();
				sharedPreferences.edit().putLong(Utils.MOW_HOTSEARCHKEY_TIME, new Date().getTime()).commit();
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				System.out.println("actionId:"+actionId+", onError!\n"+errorMsg);
			}

			@Override
			public void onRequest() {
				System.out.println("request send...");
			}
		}, 1); 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		// Restarts the rotation after a configuration change only if it had already been started;
		// a cover that was never spinning stays still.
		if ((operatingAnim != null) && (playImageView != null) && operatingAnim.hasStarted() ) {
			playImageView.clearAnimation();
			playImageView.startAnimation(operatingAnim);
		}
	}
	@Override
	protected void onResume() {
		//友盟统计
		MobclickAgent.onResume(this);
		isForeground = true;
		super.onResume();
		// Cover visibility follows the player state at each resume. While playing, the cover is
		// shown, spinning and loaded from the selected track's album; otherwise it is hidden and
		// its animation cleared.
		if (MOWTingShuApplication.getInstance().getPlayerEngineInterface().isPlaying() ) {
			//播放
			if (operatingAnim != null) {
				playImageView.setVisibility(View.VISIBLE);
				playImageView.startAnimation(operatingAnim);
				Album album = MOWTingShuApplication.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack().getAlbum();
				// Resource ids of 0 mean no placeholder and no error image; the listener puts the
				// bitmap into playImageView once the image loader delivers it.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(playImageView, 0, 0);
				MOWTingShuApplication.getImageLoader().get(album.getAlbumCover(), listener);
			}
		}
		else{
			playImageView.setVisibility(View.GONE);
			playImageView.clearAnimation();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 捕捉返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the key, so the default back handling does not finish this
			// activity.
			confirmExit();	
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 推出确认
	 */
	private void confirmExit() {	
		// On confirm, playback stops, DownloadService is started with a stop_download action, and
		// 500 ms later the main activity is finished and the process killed. The delay lets the
		// stop request be sent before the process ends. The cancel listener does nothing.
		DialogHelper.Confirm(this, R.string.exit_title,
				R.string.exit_message, R.string.exit_ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final MOWTingShuApplication application = MOWTingShuApplication.getInstance();
				//停止播放
				application.getPlayerEngineInterface().stop();
				//停止下载
				Intent downloadIntent = new Intent(MainActivity.this, DownloadService.class);
				downloadIntent.setAction("stop_download");
				MainActivity.this.startService(downloadIntent);
				//延时退出进程
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						AppData appData = AppData.getInstance();
						if (appData.mainActivity != null) {
							appData.mainActivity.finish();
						}
						// Killing the process ends every activity and service running in it, not
						// only this group.
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);	
					}
				},500); 			 
			}
		}, R.string.exit_cancel,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}
	@Override
	public void onBackPressed() {
		// 捕捉back 返回等同onKeyDown 
		this.confirmExit();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Back is consumed here on both down and up without calling super, so onKeyDown and
		// onBackPressed are not reached for this key from here. confirmExit runs on every event
		// that is not an up event, which means the first down and any repeated downs while the key
		// is held.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() != KeyEvent.ACTION_UP) {
				this.confirmExit();
			}				
			return true;
		}	
		return super.dispatchKeyEvent(event);
	}
	//推送相关
	@Override
	protected void onDestroy() {
		// Pairs with registerMessageReceiver in onCreate; the receiver has to be unregistered
		// before this activity is destroyed.
		unregisterReceiver(mMessageReceiver);		
		if (dialog!=null) {
			dialog.colseDialog();
		}
		//移除分享
		YtTemplate.release(MainActivity.this);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		//友盟统计
		MobclickAgent.onPause(this);
		isForeground = false;
		super.onPause();
	}

	//for push
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the push action is handled. The text is built as "message : <msg>\n", followed
			// by "extras : <extras>\n" when extras is not empty.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
				setCostomMsg(showMsg.toString());
			}
		}
	}

	private void setCostomMsg(String msg){

	}

	public void registerMessageReceiver() {
		// Registered at runtime for MESSAGE_RECEIVED_ACTION only, so push broadcasts are received
		// between this activity's onCreate and onDestroy.
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}
	//for push end
}
