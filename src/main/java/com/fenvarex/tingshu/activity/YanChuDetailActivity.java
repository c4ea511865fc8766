/*
 * Shows one performance's details for the showId passed in the intent. onCreate raises a progress
 * dialog and calls updateShow, which fetches the detail, fills the views and enables the buy
 * button. The buy button sends a StatShowBuyNumber request and then opens the show's buy URL in a
 * browser, whether that request succeeds or fails. The progress dialog is driven by showProgress
 * and hideProgress messages sent to a static handler.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.model.GetShow;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

public class YanChuDetailActivity extends Activity {
	private int showId;
	private GetShow getShow;
	private LoadControler mLoadControler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanchu_detail);
	
		// Must be assigned before the showProgress message sent further down is handled, because
		// the handler calls methods on this static field.
		dialog = new MyProgressDialog(this);
		
		// Falls back to 0 when the intent carries no showId.
		showId = getIntent().getIntExtra("showId", 0);
		
		ImageButton imageButton_buyticket = (ImageButton) findViewById(R.id.imageButton_buyticket);
		// Stays disabled until updateShow succeeds, because the click handler reads getShow to get
		// the buy URL.
		imageButton_buyticket.setEnabled(false);
		imageButton_buyticket.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = showProgress;
				handler.sendMessage(msg);
				
				//接口地址
				String url = "http://www.service.example/StatShowBuyNumber";
				//基本参数
				String BaseParam = Utils.getParamBaseString(YanChuDetailActivity.this);
				//更新参数
				String Param="showId=";
				Param += showId;
				//使用volley框架，通过get来请求后台接口
				RequestManager.getInstance().get(url+"?"+Param+"&"+BaseParam,
						new RequestManager.RequestListener() {
							@Override
							public void onSuccess(String jsonData, String url, int requestID) {
								System.out.println("actionId:" + requestID + ", OnSucess!\n" + jsonData);
								Message msg = new Message();
								msg.what = hideProgress;
								handler.sendMessage(msg);
								
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri content_url = Uri.parse(getShow.getShow().getShowBuyUrl());
								intent.setData(content_url);
								startActivity(intent);
							}
							@Override
							public void onRequest() {
								System.out.println("request send...");
							}
							@Override
							public void onError(String errorMsg, String url, int requestID) {
								System.out.println("actionId:" + requestID + ", onError!\n" + errorMsg);
								Message msg = new Message();
								msg.what = hideProgress;
								handler.sendMessage(msg);
								
								// On error, still opens the buy URL, so a failed stat request does
								// not block buying.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getShow.getShow().getShowBuyUrl())));
							}
						}, 1);
				
			}
		});
		
		
		Message msg = new Message();
	    msg.what = showProgress;
		handler.sendMessage(msg);
		updateShow();
		
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(YanChuDetailActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this); 
	    
	    PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
	    imageButton_player.updateAnimState();
	    
	}
	
	//加载等待进度条
	static	MyProgressDialog dialog;
	public static final int showProgress = 0;
    public static final int hideProgress = 1;
    /**
     * Maps showProgress to showing the dialog and hideProgress to closing it, and ignores any
     * other message code.
     */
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
	
	@Override
	protected void onDestroy() {
		// Closes the dialog and cancels a detail request that is still pending, so its callback
		// does not fill views after the activity is gone.
		if (dialog!=null) {
			dialog.colseDialog();
		}
		if (mLoadControler != null) {
			mLoadControler.cancel();
		}
		super.onDestroy();
	}

	private void updateShow() {
		//接口地址
		String url = "http://www.service.example/ShowDetail";
		//基本参数
		String BaseParam = Utils.getParamBaseString(this);
		//更新参数
		String Param="showId=";
		Param += showId;
		//使用volley框架，通过get来请求后台接口
		mLoadControler = RequestManager.getInstance().get(url+"?"+Param+"&"+BaseParam,
				new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String jsonData, String url, int requestID) {
						System.out.println("actionId:" + requestID + ", OnSucess!\n" + jsonData);
									
						//直接从json取出我们需要的实例对象
						getShow =JsonUtils.fromJson(jsonData, new TypeToken<GetShow>() {});
						
						
						ImageView imageView_showimage = (ImageView) findViewById(R.id.imageView_showimage);
						ImageLoader.ImageListener listener_imageView_showimage = ImageLoader.getImageListener(imageView_showimage,
			                    0, 0);
						//从远程获取图片
						MOWTingShuApplication.getImageLoader().get(
								getShow.getShow().getShowCover(), listener_imageView_showimage);
						
						TextView textView_name = (TextView) findViewById(R.id.textView_showname);
						textView_name.setText(getShow.getShow().getShowTitle());
						
						TextView item_time = (TextView) findViewById(R.id.item_time);
						// This fixed time string is shown as "常年" instead of as a date.
						if (getShow.getShow().getShowTimeStr().equals("2000-01-01 00:00")) {
							item_time.setText("常年");
						} else {
							item_time.setText(getShow.getShow().getShowTimeStr());
						}
						
						TextView item_address = (TextView) findViewById(R.id.item_address);
						// This field shows the city; the venue goes to TextView_address below.
						item_address.setText(getShow.getShow().getShowCity()); 
						
						TextView item_price = (TextView) findViewById(R.id.item_price);
						item_price.setText(getShow.getShow().getShowTicketPrice()); 
						
						TextView TextView_address = (TextView) findViewById(R.id.TextView_address);
						TextView_address.setText(getShow.getShow().getShowVenue());
						
						TextView TextView_yanchudetail = (TextView) findViewById(R.id.TextView_yanchudetail);
						TextView_yanchudetail.setText(getShow.getShow().getShowDesc());
						
						ImageButton imageButton_buyticket = (ImageButton) findViewById(R.id.imageButton_buyticket);
						imageButton_buyticket.setEnabled(true);
						
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg);
					}
					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
					@Override
					public void onError(String errorMsg, String url, int requestID) {
						System.out.println("actionId:" + requestID + ", onError!\n" + errorMsg);
						Message msg = new Message();
						msg.what = hideProgress;
						// After a failure the buy button stays disabled, because getShow was never
						// set.
						handler.sendMessage(msg);
					}
				}, 1);
		
	}
	
	 /**
	  * Matches MobclickAgent.onResume in onResume so analytics can track the page session.
	  */
	 @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }
}
