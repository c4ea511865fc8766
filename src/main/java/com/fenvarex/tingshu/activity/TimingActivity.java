/*
 * Shows the auto-stop timer choices as a single-choice list, marks the one stored in AppData's
 * user settings, and sends a new choice to the server. At start, onCreate maps the stored minutes
 * to a row index; a tap maps the row back to minutes and calls updateUserSetting. On success, the
 * server's settings replace AppData.userSettings and each type-1 value is handed to the
 * application timer. The static dialog and handler let request callbacks show or hide the progress
 * dialog through messages.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.GetCollectionChapters;
import com.fenvarex.tingshu.model.UserSetting;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TimingActivity extends Activity  implements
XListView.IXListViewListener, AdapterView.OnItemClickListener  {
	
	private GetCollectionChapters getCollectionChapters;
	private XListView mListView;
	private ShowListAdapter mAdapter;

    private Handler mHandler;
    
    /**
     * Message codes read by handler; other screens' callbacks use the same two constants.
     */
    public static final int showProgress = 0;
    public static final int hideProgress = 1;
    
    /**
     * Static, so handler always drives the dialog made by the latest onCreate.
     */
    static MyProgressDialog dialog; 
	static Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {//此方法在ui线程运行   
	        switch(msg.what) {   
	        case showProgress:   
	        	dialog.showProgress();
	        	break;
	        case hideProgress:
	        	dialog.colseDialog();
	        	break;
	        }   
	    }
	};
	
    /**
     * Holds only the most recent request; a newer call replaces it.
     */
    private LoadControler mLoadControler = null;
    
    /**
     * Row of the checkmark, 0 to 6; it starts at 0, the unset row, until a stored setting says
     * otherwise.
     */
    private int selectIndex = 0;
    
    /**
     * Row labels, in the same order as the minute values in onCreate and onItemClick; both
     * switches must change with this list.
     */
    private ArrayList<String> items = new ArrayList<String>();
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing);
        
        dialog = new MyProgressDialog(this);
        
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);

		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);

		// These later calls leave both pull gestures off, so this list never refreshes or pages.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        
        items.add("未设置定时关闭");
        items.add("15分钟");
        items.add("20分钟");
        items.add("30分钟");
        items.add("1小时");
        items.add("1小时30分钟");
        items.add("2小时");
        
    	// Finds the timer entry (type 1) and turns its minutes into a row, e.g. 60 gives row 4. A
    	// value not in the table leaves the row as it was, and if several type-1 entries exist the
    	// last one wins.
    	AppData appData = AppData.getInstance();
    	if(appData.userSettings != null)
    	{
    		for (int i = 0; i < appData.userSettings.size(); i++) {
    			UserSetting userSetting = appData.userSettings.get(i);
    			if(userSetting.getMowsettingType() == 1)
    			{
    				switch (userSetting.getMowsettingValue()) {
					case 0:
						selectIndex = 0;
						break;
					case 15:
						selectIndex = 1;
						break;
					case 20:
						selectIndex = 2;
						break;
					case 30:
						selectIndex = 3;
						break;
					case 60:
						selectIndex = 4;
						break;
					case 90:
						selectIndex = 5;
						break;
					case 120:
						selectIndex = 6;
						break;
					default:
						break;
    				}
    			}
			}
		}
    	
        ImageButton imageButton_back = (ImageButton)findViewById(R.id.imageButton_back);
        imageButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        PlayTopButton imageButton_player = (PlayTopButton)findViewById(R.id.imageButton_player);
        imageButton_player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(TimingActivity.this, PlayerActivity.class );
				startActivity(intent);
			}
		});
        
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		PlayTopButton imageButton_player = (PlayTopButton)findViewById(R.id.imageButton_player);
		imageButton_player.updateAnimState();
	}
	
	@Override
	protected void onDestroy() {
		// dialog is static and may still be showing, so it is closed before the activity goes.
		if (dialog != null) {
			dialog.colseDialog();
		}
		super.onDestroy();
	}
    
	 private void updateShowIndex(){
	        String url = "http://api.audiobook.example/GetChapters";
	        String param = Utils.getParamBaseString(this);
	        String postFix = "albumId=";

	        String address = url + "?" + postFix + "&" + param;	
	        mLoadControler = RequestManager.getInstance().get(address, new RequestManager.RequestListener() {
	            @Override
	            public void onSuccess(String response, String url, int actionId) {
	                Message msg = new Message();
	    			msg.what = hideProgress;
	    			handler.sendMessage(msg);
	            }

	            @Override
	            public void onError(String errorMsg, String url, int actionId) {
	                System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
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
	  * Builds a GET URL from userId, settingType, settingValue and the shared base parameters.
	  * Without a session the userId parameter has no value.
	  */
	 private void updateUserSetting(final int settingType, int settingValue){
	        String url = "http://api.audiobook.example/UpdateUserSetting";
	        String param = Utils.getParamBaseString(this);
	        String postFix = "userId=";

	        final AppData appData = AppData.getInstance();
			if (appData.session != null) {
				postFix += appData.session.getUserId();
			}
			postFix += "&settingType=";
			postFix += settingType;
			
			postFix += "&settingValue=";
			postFix += settingValue;
			
	        String address = url + "?" + postFix + "&" + param;	

	        mLoadControler = RequestManager.getInstance().get(address, new RequestManager.RequestListener() {
	            @Override
	            public void onSuccess(String response, String url, int actionId) {
	                System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
	                
	                // The response is parsed as GetCollectionChapters only to read its user
	                // settings list.
	                getCollectionChapters = JsonUtils.fromJson(response,
								new TypeToken<GetCollectionChapters>(){});
					// A parse failure or a missing list leaves AppData and the running timer
					// unchanged.
					if (getCollectionChapters == null || getCollectionChapters.getUserSettings() == null) {
						Toast.makeText(TimingActivity.this, "更新设置失败", Toast.LENGTH_SHORT).show();
						return;
					}
					appData.userSettings = getCollectionChapters.getUserSettings();
					Toast.makeText(TimingActivity.this, "更新设置成功", Toast.LENGTH_SHORT).show();
					
					// Each timer entry in the new list restarts the application timer with its
					// minutes, so the server's value, not the tapped one, is applied.
					for (int i = 0; i < appData.userSettings.size(); i++) {
		    			UserSetting userSetting = appData.userSettings.get(i);
		    			if(userSetting.getMowsettingType() == 1)
		    			{
		    				MOWTingShuApplication.getInstance().setTimer(userSetting.getMowsettingValue());
		    			}
					}
	            }

	            @Override
	            public void onError(String errorMsg, String url, int actionId) {
	                System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
	                // The checkmark already moved in onItemClick and stays there after this error.
	                Toast.makeText(TimingActivity.this, getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
	            }

	            @Override
	            public void onRequest() {
	                System.out.println("request send...");
	            }
	        }, 1);
	    }
	 
	/**
	 * 结束刷新
	 */
	private void onLoad() {
		// Hides the pull indicators and stamps the current time in milliseconds as the refresh
		// time.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(System.currentTimeMillis() + "");
	}
	
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				
			}
		}, 2000);
	}
	
	/**
	 * One row per label in items, with a checkmark only on selectIndex.
	 */
	class ShowListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself, not the label.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			if (v == null) {
				// Inflates a new row only when no recycled view is given; recycled rows are filled
				// in again below.
				v = LayoutInflater.from(TimingActivity.this).inflate(R.layout.item_timing, null);
			}

			String text = items.get(pos);

			TextView textView = (TextView)v.findViewById(R.id.item_title);
			textView.setText(text);
			
			ImageView imageView_current = (ImageView)v.findViewById(R.id.imageView_current);
			if(pos == selectIndex)
			{
				imageView_current.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the checkmark's space, so the text does not
				// shift between rows.
				imageView_current.setVisibility(View.INVISIBLE);
			}
			
			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// the list has a header row, so item positions start at 1
		selectIndex = pos - 1;
		int settingValue = 0;
		// Turns the row into minutes; e.g. tapping "30分钟" gives position 4, row 3, value 30. A
		// position outside 1 to 7 falls to default and sends 0.
		switch (selectIndex) {
		case 0:
			settingValue = 0;
			break;
		case 1:
			settingValue = 15;
			break;
		case 2:
			settingValue = 20;
			break;
		case 3:
			settingValue = 30;
			break;
		case 4:
			settingValue = 60;
			break;
		case 5:
			settingValue = 90;
			break;
		case 6:
			settingValue = 120;
			break;
		default:
			break;
		}
		
		// Type 1 is the timer setting, the same type onCreate and the success callback look for.
		updateUserSetting(1, settingValue);
		
		// Redraws the checkmark at once, before the server replies.
		mAdapter.notifyDataSetChanged();
	}
	
    @Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
