/*
 * Splash screen that starts the player service with action "Init", shows a previously cached ad
 * image, and sends a login request whose response decides what happens next. The success callback
 * stores the session and user in AppData, saves the userId and any newer ad to default
 * preferences, and then either runs an update check or calls ShowMainActivity. ShowMainActivity
 * waits two seconds before opening MainActivity or handling a push extra. The skip button sets
 * isOpen so that this delayed step does nothing.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.pelrito.youtui_template.YtTemplate;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.MyReceiver;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.LoadingAdv;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.util.ImageFileCache;
import com.fenvarex.tingshu.util.ImageGetFromHttp;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.UpdateManager;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.service.PlayerService;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadingActivity extends Activity {
	
	/**
	 * Set by the skip button. The delayed runnable in ShowMainActivity reads it so MainActivity is
	 * not started twice.
	 */
	boolean isOpen = false;
	private UpdateManager mUpdateManager;
	private LoadControler mLoadControler = null;
	private MOWLoading mOWLoading;
	private LoadingAdv mLoadingAdv;
    private ImageFileCache fileCache;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		
		
		YtTemplate.init(this);
		Intent i = new Intent(this, PlayerService.class);
		i.setAction("Init");
		startService(i);
		// The ad JSON is written by an earlier successful login response. On first launch the key
		// is absent, so mLoadingAdv stays null, which the login callback treats as a reason to
		// store the new ad.
		if(PreferenceManager.getDefaultSharedPreferences(this).contains("LoadingAdv")){
			String adv = PreferenceManager.getDefaultSharedPreferences(this).getString("LoadingAdv","");
			mLoadingAdv = JsonUtils.fromJson(adv,new TypeToken<LoadingAdv>(){});
			fileCache = new ImageFileCache();
			ImageView top = (ImageView) findViewById(R.id.imageView_top);
            final String url = mLoadingAdv.getAdvImgUrl();
            Bitmap b = fileCache.getImage(url);
            // On a cache miss the image is downloaded on a background thread and only saved to the
            // file cache, never set on the view, so it first appears on a later launch.
            if(b == null){
                ExecutorService ex= Executors.newFixedThreadPool(2);
                ex.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b=ImageGetFromHttp.downloadBitmap(url);
                        if(b!=null){
                          fileCache.saveBitmap(b, url);
                        }
                    }
                });
                // shutdown lets the queued download run to completion but accepts no new tasks, so
                // the pool's threads end afterwards.
                ex.shutdown();
            }else{
            	top.setImageBitmap(null);
            	top.setImageBitmap(b);
            }
			
		}
		// The request is sent whether or not an ad was found, and its callbacks are what move the
		// user off this screen.
		autoLogin();
		Button skip = (Button)findViewById(R.id.btn_skip);
		skip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				isOpen = true;
				Intent i = new Intent(LoadingActivity.this.getApplicationContext(),MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				LoadingActivity.this.finish();
			}
		});
	}
	
	/**
	 * Runs two seconds after the login reply. A launch intent carrying the boolean extra
	 * "FromPush" set to true goes to MyReceiver.ShowExtra instead of startMain.
	 */
	private void ShowMainActivity(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isOpen)
					return;
				if(getIntent()!=null && getIntent().getExtras()!=null){
					if (getIntent().getExtras().getBoolean("FromPush")) {
						MyReceiver.ShowExtra(LoadingActivity.this.getApplicationContext(), LoadingActivity.this.getIntent());
					}else{
						startMain();
					}
				}else{
					startMain();
				}
			}
		}, 2000);
	}
	
	private void startMain(){
		Intent i = new Intent(this.getApplicationContext(),MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		LoadingActivity.this.finish();

		// Called after finish, this still applies the custom enter and exit animations to the
		// switch into MainActivity.
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}
	
	// Reads the channel number from the "channelID" asset, keeping only its digits
	private int getChannelID(){
		// Example: asset text "ch-0012" is reduced to "0012" and parses to 12. A missing asset,
		// text with no digits, or a number too large for int leaves the result at 0.
		int ChanneID = 0;
		try{
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open("channelID"));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line="";
			String Result="";
			while((line = bufReader.readLine()) != null){
				Result += line;
			}
			bufReader.close();
			Result =Result.replaceAll("[^0-9]","");
			if(!TextUtils.isEmpty(Result)){
				ChanneID = Integer.parseInt(Result);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ChanneID;
	}
	
    private void autoLogin() {
		String mUrl="http://www.audiobook-service.example/MOWLoadingV11";
		String params = Utils.getParamBaseString(this);
		String params2 ="userId=";
		// Without a stored id the query still carries an empty "userId=" parameter.
		if(PreferenceManager.getDefaultSharedPreferences(this).contains("userId")){
			int userId = PreferenceManager.getDefaultSharedPreferences(this).getInt("userId",0);
			params2+=userId;
		}
		params2 +="&channelNumber=";
		// For example, the query might read "userId=5&channelNumber=12&appVersion=…", with the
		// base parameters appended after a final "&".
		params2 +=getChannelID();
		params2 +="&appVersion=";
		params2 +=Utils.getAppVersionName(this);
		mLoadControler = RequestManager.getInstance().get(mUrl+"?"+params2+"&"+params, new RequestManager.RequestListener() {
			@Override
			public void onSuccess(String data, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", " + "OnSucess!"+ "\n" + data);
				mOWLoading = JsonUtils.fromJson(data,new TypeToken<MOWLoading>(){});
				AppData app = AppData.getInstance();
				app.session = mOWLoading.getSession();
				// The id returned by the server is saved so the next launch sends it.
				PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this).edit().putInt("userId", app.session.getUserId()).commit();
				MOWTingShuApplication.getInstance().reNewDownloadManager();
				app.user = mOWLoading.getUser();
				// The ad is saved only when none was cached or the server's publish date is later.
				// The view is not updated here, so a new ad shows on a later launch.
				if(mLoadingAdv == null || (mLoadingAdv!=null && mLoadingAdv.getPublishDate()< mOWLoading.getLoadingAdv().getPublishDate())){
					Type type = new TypeToken<LoadingAdv>(){}.getType();
					String Ads = JsonUtils.toJson(mOWLoading.getLoadingAdv(), type, false);
					PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this).edit().putString("LoadingAdv", Ads).commit();
				}
				// Both versions are compared as floats. When the server's version is higher, only
				// the update check runs, and ShowMainActivity is not called on that path.
				if(mOWLoading.getAppUpgrade().getAppVersion() > Float.parseFloat(Utils.getAppVersionName(LoadingActivity.this))){
					mUpdateManager = new UpdateManager(LoadingActivity.this);
					mUpdateManager.checkUpdateInfo();
				}else{
					ShowMainActivity();
				}
			}

			@Override
			public void onError(String error, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", " + "onError!"+ "\n" + error);
				// On failure the app still proceeds after the same delay, with no session set in
				// AppData.
				ShowMainActivity();
			}

			@Override
			public void onRequest() {
				System.out.println("request send...");
			
			}
		}, 1);

	}
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Finishing on pause means this screen never stays in the back stack once another activity
        // covers it or the user leaves.
        finish();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

}
