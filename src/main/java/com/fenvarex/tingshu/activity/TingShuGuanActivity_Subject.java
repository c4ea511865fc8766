/*
 * Shows a paged list of listening subjects and opens a subject's detail screen on tap.
 * updateSubjectIndex asks for page pageNumber + 1, then the reply sets pageNumber, pageSize and
 * pageCount and appends to subjectItems. Refresh resets pageNumber to 0 so the next reply replaces
 * the list, and load-more just fetches the next page. Progress is shown and hidden through
 * MainActivity's static handler, so each request must end in a hide message, on success or on
 * error.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.model.GetAlbumsRelevant;
import com.fenvarex.tingshu.model.Subject;
import com.fenvarex.tingshu.model.TingShuGuanIndex;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 听书专题列表
 */
public class TingShuGuanActivity_Subject extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	
	private GetAlbumsRelevant getAlbumsRelevant;
	private TingShuGuanIndex tingShuGuanIndex;
	private XListView mListView;
	private ShowListAdapter mAdapter;

    private Handler mHandler;
    
    private Database mDatabase;
    
    private ArrayList<Subject> subjectItems = new ArrayList<Subject>();
    
	/**
	 * Sent with each request and then overwritten by the page size the server returns.
	 */
	private int pageSize = 8;
	/**
	 * Last page the server reported; 0 means nothing loaded yet, so the next request asks for page
	 * 1.
	 */
	private int pageNumber = 0;
	/**
	 * Last page number from the reply's end number; paging stops once pageNumber reaches it.
	 */
	private int pageCount;
	
    private LoadControler mLoadControler = null;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tingshuguan_subject);
		
		mDatabase = new DatabaseImpl(this);

		// Progress is shown before the first page is requested; both callbacks send the matching
		// hide.
		Message msg = new Message();
		msg.what = MainActivity.showProgress;
		MainActivity.handler.sendMessage(msg);
		updateSubjectIndex();
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);

		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
	}

	private void updateSubjectIndex(){	
		String url = "http://api.audiobook.example/subjectIndex";
		String param = Utils.getParamBaseString(this);
		
		String postFix = "pageSize=";
		postFix += pageSize;
		postFix += "&pageNumber=";
		postFix += (pageNumber + 1);
		
        String address = url + "?" + postFix + "&" + param;	
        mLoadControler = RequestManager.getInstance().get(address, new RequestManager.RequestListener() {
            @Override
            public void onSuccess(String response, String url, int actionId) {
                System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
                // A reply while pageNumber is still 0 is the first page, so it replaces the rows
                // instead of adding to them.
                if(pageNumber == 0){
                	subjectItems.clear();
				}
				
				getAlbumsRelevant = JsonUtils.fromJson(response,
						new TypeToken<GetAlbumsRelevant>(){});
				// The header count and play number are only updated when the reply carries artist
				// data.
				if (getAlbumsRelevant.getArtist() != null) {
					TextView textView_count = (TextView)findViewById(R.id.textView_count);
					textView_count.setText("专辑列表（共" + getAlbumsRelevant.getArtist().getWorkNumber() + "部）");
					
					TextView item_download = (TextView) findViewById(R.id.item_download);
					item_download.setText(ConstantMethod.getFormatplayNumber(getAlbumsRelevant.getArtist().getPlayNumber()));
				}
				
				if(getAlbumsRelevant.getPage() != null)
				{
					pageSize = getAlbumsRelevant.getPage().getPageSize();
					pageCount = getAlbumsRelevant.getPage().getEndNumber();
					pageNumber = getAlbumsRelevant.getPage().getPageNumber();
				}
				else{
					mListView.setPullLoadEnable(false);
				}
				
				// This comparison sets the final load-more state, whether or not page data came
				// back. E.g. page 2 of 5 keeps it on, page 5 of 5 turns it off.
				if(pageCount <= pageNumber){
					mListView.setPullLoadEnable(false);
				}
				else {
					mListView.setPullLoadEnable(true);
				}
				
				subjectItems.addAll(getAlbumsRelevant.getSubjects());

				mAdapter.notifyDataSetChanged();
				
				onLoad();
				
                Message msg = new Message();
    			msg.what = MainActivity.hideProgress;
    			MainActivity.handler.sendMessage(msg);
            }

            @Override
            public void onError(String errorMsg, String url, int actionId) {
                System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
                // The indicators stop and progress is hidden on error too, so the spinner is not
                // left running.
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
	
	public void onBackPressed() {
		super.onBackPressed();
		// Cancels only the latest request, after the activity has begun finishing.
		if (mLoadControler != null) {
			mLoadControler.cancel();
		}
	}

	/**
	 * 结束刷新
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(System.currentTimeMillis() + "");
	}

	/**
	 * 刷新列表
	 */
	@Override
	public void onRefresh() {
		// After a 2-second delay the rows are cleared and paging restarts, so the next request
		// asks for page 1.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				subjectItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateSubjectIndex();
			}
		}, 2000);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Asks for pageNumber + 1, the page after the last one the server reported.
				updateSubjectIndex();
			}
		}, 2000);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	class ShowListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return subjectItems.size();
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
			if (v == null) {
				// Inflates only when no recycled row is given; every field is set again below.
				v = LayoutInflater.from(TingShuGuanActivity_Subject.this).inflate(R.layout.item_tingshuguan_subject, null);
			}
			
			Subject subject = subjectItems.get(pos);
			
			ImageView imageView = (ImageView) v.findViewById(R.id.item_artist);
			// Both resource ids are 0, so no placeholder or error image is set. A recycled row
			// shows its old picture until the new one loads.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					imageView, 0, 0);
			MOWTingShuApplication.getImageLoader().get(
					subject.getSubjectImg(), listener);
			
			TextView item_download = (TextView) v.findViewById(R.id.item_download);
			item_download.setText(ConstantMethod.getFormatplayNumber(subject.getSubjectViewNumber()));
			
			TextView TextView_name = (TextView) v.findViewById(R.id.TextView_name);
			TextView_name.setText(subject.getSubjectTitle());
			
			TextView textView_label = (TextView) v.findViewById(R.id.textView_label);
			// The subject id is shown as the issue number.
			textView_label.setText("第" + subject.getSubjectId() + "期");
			
			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// the list has a header row, so item positions start at 1
		Subject subject = subjectItems.get(pos - 1);
        
        Intent intent = new Intent(TingShuGuanActivity_Subject.this, SubjectDetailActivity.class);
        Bundle b = new Bundle();
        
        // The whole Subject is passed as a Serializable under the key "subject" for the detail
        // screen to read.
        b.putSerializable("subject", subject);                      
        intent.putExtras(b);
        startActivity(intent);
	}
	
    @Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
