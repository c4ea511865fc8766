/*
 * Shows a paged list of performances fetched from the ShowIndex service, filtered by city and
 * date. onCreate raises the shared progress indicator through MainActivity.handler, then starts
 * two requests: one loads the filter choices and enables the filter controls, and the other loads
 * the first page. Pull-to-refresh, load-more and both filter dialogs all call updateShowIndex,
 * which builds its query from the shared city, date, pageSize and pageNumber fields and appends
 * results to showItems, the list behind the adapter. Refresh and the filter dialogs set pageNumber
 * to 0 first, so the next reply replaces the list. Tapping a row opens YanChuDetailActivity with
 * that show's id.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.model.GetShow;
import com.fenvarex.tingshu.model.Show;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class YanChuActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	private XListView mListView;
	private ShowListAdapter mAdapter;
	private Handler mHandler;
	
	/**
	 * Handle of the latest page request, kept so a newer page request can cancel it.
	 */
	private LoadControler mLoadControler = null;
	private GetShow getShow;
	/**
	 * Filter choices from GetShowSearchCondition; null until that request succeeds, and both
	 * dialogs read it, which is why their controls start disabled.
	 */
	private GetShow getShowSearchCondition;
	
	private ArrayList<Show> showItems = new ArrayList<Show>();
	
	/**
	 * Sent as the page size, then overwritten by the size the server reports.
	 */
	private int pageSize = 8;
	/**
	 * Zero means no page is loaded yet; after each reply it holds the server's page number, and
	 * the request asks for pageNumber+1.
	 */
	private int pageNumber = 0;
	/**
	 * Last page number reported by the server; compared with pageNumber to turn load-more off.
	 */
	private int pageCount;
	
	private String city;
	private String date;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanchu);
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		
		ImageButton imageButton_nav_calendar = (ImageButton) findViewById(R.id.imageButton_nav_calendar);
		// Disabled until the search conditions arrive, because the date dialog reads
		// getShowSearchCondition.
		imageButton_nav_calendar.setEnabled(false);
		imageButton_nav_calendar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowChooseDateDialog();
			}
		});
		
		TextView textView_city = (TextView) findViewById(R.id.textView_city);
		textView_city.setEnabled(false);
		textView_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowChooseCityDialog();
			}
		});
		
		ImageButton imageButton_city = (ImageButton) findViewById(R.id.imageButton_city);
		imageButton_city.setEnabled(false);
		imageButton_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowChooseCityDialog();
			}
		});
		
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(YanChuActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});
		
		// The list request's success and error callbacks both send hideProgress to close this
		// indicator.
		Message msg = new Message();
		msg.what = MainActivity.showProgress;
		MainActivity.handler.sendMessage(msg);
		
		updateShowSearchCondition();
		updateShowIndex();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this); 
	    
	    PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
	    imageButton_player.updateAnimState();
	    
	}
	
	private void updateShowSearchCondition() {
		String url = "http://www.service.example/GetShowSearchCondition";
		String Param = Utils.getParamBaseString(this);
		
		//使用volley框架，通过get来请求后台接口
		RequestManager.getInstance().get(url+"?"+Param,
				new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String jsonData, String url, int requestID) {
						System.out.println("actionId:" + requestID + ", OnSucess!\n" + jsonData);

						//返回的第一页，要把原来showItems的数据清空先
						if (pageNumber == 0) {
							showItems.clear();
						}
						
						//直接从json取出我们需要的实例对象
						getShowSearchCondition =JsonUtils.fromJson(jsonData, new TypeToken<GetShow>() {});
					
						//更新完成之后，所有的查询按钮都允许使用
						ImageButton imageButton_nav_calendar = (ImageButton) findViewById(R.id.imageButton_nav_calendar);
						imageButton_nav_calendar.setEnabled(true);
						
						TextView textView_city = (TextView) findViewById(R.id.textView_city);
						textView_city.setEnabled(true);
						
						ImageButton imageButton_city = (ImageButton) findViewById(R.id.imageButton_city);
						imageButton_city.setEnabled(true);
					}
					
					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
					
					@Override
					public void onError(String errorMsg, String url, int requestID) {
						System.out.println("actionId:" + requestID + ", onError!\n" + errorMsg);

						// Only the progress indicator is closed here; the filter controls stay
						// disabled because no conditions were loaded.
						Message msg = new Message();
						msg.what = MainActivity.hideProgress;
						MainActivity.handler.sendMessage(msg);
					}
				}, 1);
	}
	
	//更新信息
	private void updateShowIndex() {
		//接口地址
		String url = "http://www.service.example/ShowIndex";
		//基本参数
		String BaseParam = Utils.getParamBaseString(this);
		//更新参数
		String Param="cityName=";
		// Before any city is chosen, city is null and cityName is sent empty; choosing the first
		// entry sets it to "", which also sends it empty.
		if (city != null) {
			try {
				Param += URLEncoder.encode(city, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
		}
		Param += "&showDate=";
		if (date != null) {
			Param += date;
		}
		Param += "&pageSize=";
		Param += pageSize;
		Param += "&pageNumber=";
		// Example: on first load pageNumber is 0, so pageNumber=1 is sent; if the server replies
		// with page 1, the next load-more sends pageNumber=2.
		Param += pageNumber+1;
		
		// A page request still pending is dropped: its reply belongs to the list before this one.
		if (mLoadControler != null) {
			mLoadControler.cancel();
		}
		//使用volley框架，通过get来请求后台接口
		mLoadControler = RequestManager.getInstance().get(url+"?"+Param+"&"+BaseParam,
				new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String jsonData, String url, int requestID) {
						System.out.println("actionId:" + requestID + ", OnSucess!\n" + jsonData);

						//返回的第一页，要把原来showItems的数据清空先
						if (pageNumber == 0) {
							showItems.clear();
						}
						
						//直接从json取出我们需要的实例对象
						getShow =JsonUtils.fromJson(jsonData, new TypeToken<GetShow>() {});

						// Example: a reply with page number 3 and end number 3 sets pageCount 3
						// and pageNumber 3, so the check below turns load-more off.
						pageSize = getShow.getPage().getPageSize();
						pageCount = getShow.getPage().getEndNumber();
						pageNumber = getShow.getPage().getPageNumber();
						
						// 已到最后一页时关闭上拉加载
						if (pageCount <= pageNumber) {
							mListView.setPullLoadEnable(false);
						} else {
							mListView.setPullLoadEnable(true);
						}
						//放入adapter的数据中
						showItems.addAll(getShow.getShows());
						//adapter更新显示
						mAdapter.notifyDataSetChanged();
					
						onLoad();
						
						Message msg = new Message();
						msg.what = MainActivity.hideProgress;
						// The list request sends hideProgress on both success and error, after the
						// showProgress sent before loading.
						MainActivity.handler.sendMessage(msg);
					}
					
					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
					
					@Override
					public void onError(String errorMsg, String url, int requestID) {
						System.out.println("actionId:" + requestID + ", onError!\n" + errorMsg);
						// Stops the refresh or load-more animation so the list does not stay in
						// its loading state after a failure.
						onLoad();
						Message msg = new Message();
						msg.what = MainActivity.hideProgress;
						MainActivity.handler.sendMessage(msg);
					}
				}, 1);
	}
	
	/**
	 * Ends both the pull-down and pull-up animations, whichever one started the request, and
	 * stamps the refresh time as the current epoch milliseconds.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(String.valueOf(System.currentTimeMillis()));
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay, empties the list and resets pageNumber to 0 so the reply is
		// treated as the first page.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Leaves pageNumber at the last page the server returned, so updateShowIndex requests the
		// following page.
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
		//列表带有下拉刷新头部，位置要减1
		Show show = showItems.get(position-1);

		//传递给详情界面
		Intent intent = new Intent(this, YanChuDetailActivity.class);
		intent.putExtra("showId", show.getShowId());
		startActivity(intent);
	}
	

	/**
	 * Reads showItems directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	class ShowListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return showItems.size();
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
			// Recycled row views are reused; only a new row is inflated.
			if (v == null) {
				v = LayoutInflater.from(YanChuActivity.this).inflate(R.layout.item_yanchu, null);
			}
			
			Show show = showItems.get(pos);
			
			ImageView imageView = (ImageView) v.findViewById(R.id.item_yanchu);
			// Zero resource ids give no placeholder or error image, so a reused row keeps its old
			// image until the new one loads.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                    0, 0);
			//从远程获取图片
			MOWTingShuApplication.getImageLoader().get(
					show.getShowCover(), listener);

			TextView item_title = (TextView) v.findViewById(R.id.item_title);
			item_title.setText(show.getShowTitle()); 
			
			TextView item_time = (TextView) v.findViewById(R.id.item_time);
			// This fixed time string is shown as "常年" instead of as a date.
			if (show.getShowTimeStr().equals("2000-01-01 00:00")) {
				item_time.setText("常年");
			} else {
				item_time.setText(show.getShowTimeStr());
			}
			
			TextView item_address = (TextView) v.findViewById(R.id.item_address);
			item_address.setText(show.getShowVenue()); 
			
			TextView item_price = (TextView) v.findViewById(R.id.item_price);
			item_price.setText(show.getShowTicketPrice()); 
			
			return v;
		}
	}
	
	private void ShowChooseDateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("选择一个日期");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Two fixed entries come before the server dates. Example: three dates give an array of
        // five, and which=3 picks the second date formatted as yyyy-MM-dd.
        final String[] showDates = new String[2+getShowSearchCondition.getShowDates().size()];
        showDates[0]="所有";
        showDates[1]="常年";
        for(int i=0;i<getShowSearchCondition.getShowDates().size();++i)
        {
        	showDates[2+i]=formatter.format(getShowSearchCondition.getShowDates().get(i));
        }
        builder.setItems(showDates, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(YanChuActivity.this, "选择的日期为："+showDates[which], Toast.LENGTH_SHORT).show();
				// Index 0 sends an empty showDate, index 1 sends a fixed value, and any other
				// index sends the formatted date text.
				if (which==0) {
					date="";
				} else if (which==1) {
					date="946656000000";
				} else {
					date=showDates[which];
				}
				Message msg = new Message();
				msg.what = MainActivity.showProgress;
				MainActivity.handler.sendMessage(msg);
				
				// Clears the old results and restarts from page 0 so the filtered reply replaces
				// the list.
				showItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		});
        builder.show();
	}
	
	
	private void ShowChooseCityDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("选择一个城市");
        // One fixed entry, "所有", comes before the server's city names.
        final String[] cities = new String[1+getShowSearchCondition.getCitys().size()];
        cities[0]="所有";
        for(int i=0;i<getShowSearchCondition.getCitys().size();++i)
        {
        	cities[1+i]=getShowSearchCondition.getCitys().get(i);
        }
        builder.setItems(cities, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(YanChuActivity.this, "选择的城市为："+cities[which], Toast.LENGTH_SHORT).show();
				if (which==0) {
					city="";
				} else {
					city=cities[which];
				}
				
				TextView textView_city = (TextView) findViewById(R.id.textView_city);
				// An empty city shows "所有" in the header.
				textView_city.setText(city.isEmpty()? "所有":city);
				
				Message msg = new Message();
				msg.what = MainActivity.showProgress;
				MainActivity.handler.sendMessage(msg);
				
				showItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		});
        builder.show();
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Matches MobclickAgent.onResume in onResume so analytics can track the page session.
        MobclickAgent.onPause(this);
    }
}
