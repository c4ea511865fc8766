/*
 * Shows a paged, pull-to-refresh list of forum topics and lets the user open, like, report or
 * delete each one. Which topics appear depends on the intent's "type" extra: the topics of one
 * forum, the user's own topics, or topics the user commented on. updateTopicList builds the
 * request from type, pageSize and pageNumber, and its callback appends the parsed topics to the
 * shared topics list. ListItemAdapter renders that list, and each row's buttons send their own
 * requests. A static handler shows and hides one shared progress dialog around the first load and
 * around refreshes.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import com.fenvarex.tingshu.model.Fourm;
import com.fenvarex.tingshu.model.GetTopic;
import com.fenvarex.tingshu.model.Topic;
import com.fenvarex.tingshu.model.TopicImage;
import com.fenvarex.tingshu.topic.ImagePagerActivity;
import com.fenvarex.tingshu.topic.NoScrollGridAdapter;
import com.fenvarex.tingshu.topic.NoScrollGridView;
import com.fenvarex.tingshu.ui.CircleImageView;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.DialogHelper;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.RelativeDateFormat;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.media.PlayerEngine;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The activity is its own XListView listener for pull-to-refresh and load-more, and it handles
 * taps on whole rows.
 */
public class TopicListActivity extends Activity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	private LoadControler mLoadControler = null;
	private ListItemAdapter mAdapter;

	private Handler mHandler;
	private Fourm mFourm;
	/**
	 * 0 lists one forum's topics, 1 the user's own topics, and 2 topics the user commented on.
	 * onCreate overwrites it from the intent, defaulting to 0.
	 */
	private int type = 1;
	private ArrayList<Topic> topics = new ArrayList<Topic>();
	/**
	 * Paging state. pageNumber is the last page loaded, with 0 meaning nothing is loaded yet; a
	 * request always asks for pageNumber + 1. All three values are overwritten from the server's
	 * page info after each success.
	 */
	private int pageSize = 30;
	private int pageCount;
	private int pageNumber = 0;
	/**
	 * Last parsed list response, replaced on every successful load.
	 */
	private GetTopic getTopic;
	private XListView mListView;

	/**
	 * Message codes for the static handler below.
	 */
	public static final int showProgress = 0;
	public static final int hideProgress = 1;

	/**
	 * Static so the static handler can reach it. Every onCreate replaces it with a dialog bound to
	 * the newest instance.
	 */
	static MyProgressDialog dialog;

	/**
	 * Turns showProgress and hideProgress messages into calls on the shared dialog. Any other code
	 * is ignored.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case showProgress:
				dialog.showProgress();
				break;
			case hideProgress:
				TopicListActivity.dialog.colseDialog();
				break;
			}
		}
	};

	private PlayerEngine getPlayerEngine() {
		return MOWTingShuApplication.getInstance().getPlayerEngineInterface();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topiclist);
		dialog = new MyProgressDialog(this);

		// The Fourm extra is read for every type but used only when type is 0, for the title and
		// the fourmId parameter.
		mFourm = (Fourm) this.getIntent().getSerializableExtra("Fourm");
		type = this.getIntent().getIntExtra("type", 0);
		this.mListView = (XListView) findViewById(R.id.xListView);
		// Enabled at first; each successful load re-decides it from the page info.
		mListView.setPullLoadEnable(true);

		mAdapter = new ListItemAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		
		TextView textView_name = (TextView) findViewById(R.id.textView_name);
		// Type 0 uses the forum's name as the title. Types 1 and 2 use fixed titles, with any
		// other value falling to the type 2 title.
		if(type==0){
			textView_name.setText(mFourm.getFourmName());
		}else if (type==1){
			textView_name.setText("我的帖子");
		}else{
			textView_name.setText("我评论过的帖子");
		}
		
		// The progress dialog is shown before the first request; the success and error callbacks
		// of updateTopicList both hide it again.
		Message msg = new Message();
		msg.what = showProgress;
		handler.sendMessage(msg);
		updateTopicList();

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopicListActivity.this.finish();
			}
		});

		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(TopicListActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});

		RelativeLayout relativeLayout_bottom = (RelativeLayout) findViewById(R.id.relativeLayout_bottom);
		// The bottom bar is visible only for a forum list. It opens the post screen for a result,
		// so the list can reload after a new post.
		relativeLayout_bottom.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
		relativeLayout_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicListActivity.this, PostTopicActivity.class);
				Bundle b=new Bundle();
				b.putSerializable("Fourm", mFourm);
				intent.putExtras(b);
				TopicListActivity.this.startActivityForResult(intent, 0);	//需要重新加载贴子列表
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only the result code is checked. RESULT_OK from any started activity shows progress and
		// reloads from page 1 through onRefresh.
		switch (resultCode) {
		case RESULT_OK:
			Message msg = new Message();
			msg.what = showProgress;
			handler.sendMessage(msg);
			this.onRefresh();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.updateAnimState();

		// Rows are redrawn on return, so counts changed while the activity was away, such as dig
		// counts, show again.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.colseDialog();
		}
		super.onDestroy();
	}

	/**
	 * Builds a GET query and appends the topics returned to the list. For example, type 0 with
	 * fourmId 5, pageSize 30 and pageNumber 0 gives "fourmId=5&query=&pageSize=30&pageNumber=1&"
	 * followed by the common parameters.
	 */
	private void updateTopicList() {

		String url = "http://www.app-server.example/TopicList";
		String commonParams = Utils.getParamBaseString(this);

		// RequestManager passes actionId back to the callbacks, which only print it.
		int actionId = 1;
		String params = "";
		if(type==1||type==2){
			if(type==1){
				url = "http://www.app-server.example/GetUserTopicList";
			}else{
				url = "http://www.app-server.example/GetUserCommentedTopicList";
			}
			params += "userId=";
			AppData appData = AppData.getInstance();
			// Without a session the userId parameter is sent empty.
			if (appData.session != null) {
				params += appData.session.getUserId();
			}
		}else{
			params += "fourmId=";
			params += mFourm.getFourmId();
		}
		
		params += "&query=";
		String query="";
		params += query;

		params += "&pageSize=";
		params += pageSize;

		params += "&pageNumber=";
		params += (pageNumber + 1);

		mLoadControler = RequestManager.getInstance().get(url + "?" + params
				+ "&" + commonParams, new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String response, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", OnSucess!\n"
						+ response);

				// A pageNumber of 0 means this is the first page of a fresh load, so old rows are
				// dropped before new ones are added.
				if (pageNumber == 0) {
					topics.clear();
				}

				getTopic = JsonUtils.fromJson(response,
						new TypeToken<GetTopic>() {
						});
				// If the response has no page info, pageCount 0 and pageNumber 1 make the check
				// below turn load-more off.
				if (getTopic.getPage() != null) {
					pageSize = getTopic.getPage().getPageSize();
					pageCount = getTopic.getPage().getEndNumber();
					pageNumber = getTopic.getPage().getPageNumber();
				} else {
					pageCount = 0;
					pageNumber = 1;
				}

				// If the server reports endNumber 4 at pageNumber 2, load-more stays on and the
				// next request asks for page 3. When pageNumber reaches endNumber, load-more turns
				// off.
				if (pageCount <= pageNumber) {
					mListView.setPullLoadEnable(false);
				} else {
					mListView.setPullLoadEnable(true);
				}

				topics.addAll(getTopic.getTopics());
				mAdapter.notifyDataSetChanged();
				// Both callbacks stop the list's refresh and load-more indicators, so a failed
				// request does not leave them spinning.
				onLoad();

				Message msg = new Message();
				msg.what = hideProgress;
				handler.sendMessage(msg);
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", onError!\n"
						+ errorMsg);
				// On error pageNumber is left as it was, so the next load-more asks for the same
				// page again.
				onLoad();
				Message msg = new Message();
				msg.what = hideProgress;
				handler.sendMessage(msg);
			}

			@Override
			public void onRequest() {
				System.out.println("request send...");
			}
		}, actionId);
	}

	/**
	 * Ends both list indicators and stores the current time in milliseconds, as a string, as the
	 * list's refresh time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(System.currentTimeMillis() + "");
	}

	@Override
	public void onRefresh() {

		// After two seconds the rows are cleared and pageNumber is reset to 0, so the reload asks
		// for page 1 and the callback starts a fresh list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				topics.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateTopicList();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {

		// Keeps pageNumber, so the request asks for the page after the last one loaded.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateTopicList();
			}
		}, 2000);
	}

	/**
	 * Reads the activity's topics list directly, so any change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	public class ListItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topics == null ? 0 : topics.size();
		}

		@Override
		public Object getItem(int position) {
			return topics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated once and its child views are cached in a ViewHolder
			// stored as the tag; a recycled row reuses the holder. Because rows are reused, every
			// text, visibility and listener is set again below for the current topic.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(TopicListActivity.this,
						R.layout.item_topic, null);

				holder.iv_avatar = (CircleImageView) convertView
						.findViewById(R.id.imageButton_touxiang);
				holder.textView_username = (TextView) convertView
						.findViewById(R.id.textView_username);
				holder.textView_time = (TextView) convertView
						.findViewById(R.id.textView_time);
				holder.textView_content = (TextView) convertView
						.findViewById(R.id.textView_content);
				holder.item_topicdig = (TextView) convertView
						.findViewById(R.id.item_topicdig);
				holder.item_topicview = (TextView) convertView
						.findViewById(R.id.item_topicview);
				holder.item_topicsay = (TextView) convertView
						.findViewById(R.id.item_topicsay);
				holder.gridview = (NoScrollGridView) convertView
						.findViewById(R.id.gridview);
				holder.imageButton_report = (ImageButton) convertView
						.findViewById(R.id.imageButton_report);
				holder.imageButton_forward = (ImageButton) convertView
						.findViewById(R.id.imageButton_forward);
				holder.imageButton_comment = (ImageButton) convertView
						.findViewById(R.id.imageButton_comment);
				holder.imageButton_dig = (ImageButton) convertView
						.findViewById(R.id.imageButton_dig);
				holder.imageButton_delete = (ImageButton) convertView
						.findViewById(R.id.imageButton_delete);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Final so the button listeners below act on this row's topic even after the view is
			// recycled.
			final Topic topic = topics.get(position);

			holder.textView_username.setText(topic.getUser().getMowuserNikeName());
			holder.textView_time.setText(RelativeDateFormat.format(topic.getTopicCreateTime()));
			
			// Both branches set the text, and empty content hides the text view so it takes no
			// space.
			if (topic.getTopicContent().isEmpty()) {
				holder.textView_content.setText(topic.getTopicContent());
				holder.textView_content.setVisibility(View.GONE);
			} else {
				holder.textView_content.setText(topic.getTopicContent());
				holder.textView_content.setVisibility(View.VISIBLE);
			}
			holder.item_topicdig.setText(topic.getTotalDigCount() + "");
			holder.item_topicview.setText(topic.getTotalViewCount() + "");
			holder.item_topicsay.setText(topic.getTotalCommentCount() + "");
			// Loads the avatar into the row; 0 means no default or error image resource.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					holder.iv_avatar, 0, 0);
			MOWTingShuApplication.getImageLoader().get(topic.getUser().getMowuserPersonImg(),
					listener);

			// Parallel lists with the same index: thumbnails feed the grid, full-size URLs go to
			// the pager.
			final ArrayList<String> minImageUrls = new ArrayList<String>();
			final ArrayList<String> imageUrls = new ArrayList<String>();
			for (int i = 0; i < topic.getImages().size(); i++) {
				TopicImage topicImage = topic.getImages().get(i);
				minImageUrls.add(topicImage.getMinImgUrl());
				imageUrls.add(topicImage.getImgUrl());
			}
			if (imageUrls == null || imageUrls.size() == 0) {
				holder.gridview.setVisibility(NoScrollGridView.GONE);
			} else {
				holder.gridview.setVisibility(NoScrollGridView.VISIBLE);
				// A new grid adapter is made on every bind, since a recycled row may show another
				// topic's images.
				holder.gridview.setAdapter(new NoScrollGridAdapter(TopicListActivity.this, minImageUrls));
			}

			// The tapped grid position is used as an index into the full-size URL list.
			holder.gridview
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							imageBrower(position, imageUrls);
						}
					});

			// The forward button is always hidden.
			holder.imageButton_forward.setVisibility(View.GONE);
			holder.imageButton_report.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Asks for confirmation before reporting. The cancel button's listener does
					// nothing.
					DialogHelper.Confirm(TopicListActivity.this, "提示","确认举报该帖子","举报",new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String url = "http://www.app-server.example/TopicReport";
									String commonParams = Utils.getParamBaseString(TopicListActivity.this);
									String params = "topicId=";
									params += topic.getTopicId();
									params += "&userId=";
									AppData appData = AppData.getInstance();
									// As in the list request, reporting without a session sends an
									// empty userId.
									if(appData.session!=null){
										params+=appData.session.getUserId();
									}
									
									RequestManager.getInstance().get(url+"?"+params+"&"+commonParams, new RequestManager.RequestListener(){
										@Override
										public void onSuccess(String response, String url, int actionId) {
											System.out.println("actionId:" + actionId+ ", OnSucess!\n" + response);
										
											Toast.makeText(TopicListActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onError(String errorMsg, String url, int actionId) {
											System.out.println("actionId:" + actionId+ ", onError!\n" + errorMsg);
										}

										@Override
										public void onRequest() {
											System.out.println("request send...");
										}
									}, 1);
								}
					}, "取消", new android.content.DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which) {
						} 
					});
					
				}
			});
			holder.imageButton_comment
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(TopicListActivity.this, TopicDetailActivity.class);
							Bundle b = new Bundle();
							b.putSerializable("Topic", topic);
							intent.putExtras(b);
							startActivity(intent);
						}
					});

			// Liking sends the topic id only, then updates the local count instead of reloading
			// the list.
			holder.imageButton_dig.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = "http://www.app-server.example/TopicDig";
					String commonParams = Utils.getParamBaseString(TopicListActivity.this);

					int actionId = 1;
					String params = "topicId=";
					params += topic.getTopicId();
				
					mLoadControler = RequestManager.getInstance().get(url + "?"
							+ params + "&" + commonParams,
							new RequestManager.RequestListener() {

								@Override
								public void onSuccess(String response,
										String url, int actionId) {
									System.out.println("actionId:" + actionId+ ", OnSucess!\n" + response);

									// The count is raised by one on the cached Topic, and the row
									// shows it after the data-change notice.
									topic.setTotalDigCount(topic.getTotalDigCount()+1);
									mAdapter.notifyDataSetChanged();
									
									GetTopic topic1 = JsonUtils
											.fromJson(response,
													new TypeToken<GetTopic>() {
													});
									Toast.makeText(TopicListActivity.this,"点赞成功", Toast.LENGTH_SHORT).show();

									// Sends hideProgress whether the request succeeds or fails.
									Message msg = new Message();
									msg.what = hideProgress;
									handler.sendMessage(msg);
								}

								@Override
								public void onError(String errorMsg,String url, int actionId) {
									System.out.println("actionId:" + actionId+ ", onError!\n" + errorMsg);

									Message msg = new Message();
									msg.what = hideProgress;
									handler.sendMessage(msg);
								}

								@Override
								public void onRequest() {
									System.out.println("request send...");
								}
							}, actionId);
				}
			});

			// Own topics can be deleted but not reported
			holder.imageButton_report.setVisibility(type==1?View.GONE:View.VISIBLE);
			holder.imageButton_delete.setVisibility(type==1?View.VISIBLE:View.GONE);
			
			// Deletion is not confirmed first. On success onRefresh reloads page 1 after its
			// two-second delay; an error is only printed.
			holder.imageButton_delete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String url = "http://www.app-server.example/DeleteTopic";
					String commonParams = Utils.getParamBaseString(TopicListActivity.this);
					String params = "topicId=";
					params += topic.getTopicId();
					
					RequestManager.getInstance().get(url+"?"+params+"&"+commonParams, new RequestManager.RequestListener(){
						@Override
						public void onSuccess(String response, String url, int actionId) {
							System.out.println("actionId:" + actionId+ ", OnSucess!\n" + response);
						
							Toast.makeText(TopicListActivity.this, "删除帖子成功", Toast.LENGTH_SHORT).show();
							
							onRefresh();
						}

						@Override
						public void onError(String errorMsg, String url, int actionId) {
							System.out.println("actionId:" + actionId+ ", onError!\n" + errorMsg);
						}

						@Override
						public void onRequest() {
							System.out.println("request send...");
						}
					}, 1);
				}
			});
			
			return convertView;
		}

		/**
		 * Holds one row's child views so getView avoids repeated findViewById calls.
		 */
		class ViewHolder {
			private CircleImageView iv_avatar;
			private TextView textView_username;
			private TextView textView_time;
			private TextView textView_content;
			private TextView item_topicdig;
			private TextView item_topicview;
			private TextView item_topicsay;
			private NoScrollGridView gridview;
			private ImageButton imageButton_report;
			private ImageButton imageButton_forward;
			private ImageButton imageButton_comment;
			private ImageButton imageButton_dig;
			private ImageButton imageButton_delete;
		}

		/**
		 * Opens the image pager with all full-size URLs and the tapped index as the starting
		 * image.
		 */
		protected void imageBrower(int position, ArrayList<String> urls2) {
			Intent intent = new Intent(TopicListActivity.this,
					ImagePagerActivity.class);
			intent.putExtra("image_urls", urls2);
			intent.putExtra("image_index", position);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Position 0 is the list header
		Topic topic = topics.get(position - 1);

		// The topic is passed to the detail screen as a Serializable extra, just as the comment
		// button does.
		Intent intent = new Intent(TopicListActivity.this, TopicDetailActivity.class);
		Bundle b=new Bundle();
		b.putSerializable("Topic", topic);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		// Pairs with the MobclickAgent.onResume call so the analytics library can track the visit.
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
