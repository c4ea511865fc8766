/*
 * Shows one topic with its author header, images, counts and a paged comment list, and lets the
 * user dig, report, post and delete comments. onCreate reads the Topic extra, shows the progress
 * dialog through the static handler and calls updateTopicDetail. That call fetches the detail into
 * topicDetail, fills the header, then chains to updateShowIndex. updateShowIndex fetches one
 * comment page, updates the page fields, fills comments for ShowListAdapter and hides the progress
 * dialog. Posting runs tryPostTopicComment, then PostTopicComment, then onRefresh, which reloads
 * the list from page one. Every request is a GET built as url?params&commonParams.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestManager.RequestListener;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Comment;
import com.fenvarex.tingshu.model.GetTopic;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.model.Topic;
import com.fenvarex.tingshu.model.TopicImage;
import com.fenvarex.tingshu.topic.ImagePagerActivity;
import com.fenvarex.tingshu.topic.NoScrollGridAdapter;
import com.fenvarex.tingshu.topic.NoScrollGridView;
import com.fenvarex.tingshu.ui.CircleImageView;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.ui.XListView.IXListViewListener;
import com.fenvarex.tingshu.util.DialogHelper;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.RelativeDateFormat;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Serves as the pull-to-refresh listener of the XListView and as its row click listener, so list
 * gestures call back into this activity.
 */
public class TopicDetailActivity extends Activity implements IXListViewListener,
		OnItemClickListener {
	private LoadControler mLoadControler = null;

	/**
	 * Topic passed in by the caller; only its id is read, to build the detail, comment-page and
	 * post requests.
	 */
	private Topic mTopic;
	private ShowListAdapter mAdapter;

	private Handler mHandler;
	private XListView mListView;
	/**
	 * Last parsed comment-page response, whose page block drives pageSize, pageCount and
	 * pageNumber.
	 */
	private GetTopic getTopic;
	/**
	 * Backing list of ShowListAdapter. Pages are appended to it, and it is cleared on refresh or
	 * when a page-zero response arrives.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	/**
	 * Sent as pageSize on every comment request and overwritten by the server's page size, so it
	 * changes after the first response.
	 */
	private int pageSize = 30;
	/**
	 * Holds the page block's end number; when it is not above pageNumber, pull-to-load-more is
	 * switched off.
	 */
	private int pageCount;
	/**
	 * Last page received, starting at zero. Requests send pageNumber + 1, so zero asks for page 1.
	 */
	private int pageNumber = 0;
	private boolean firstLoad = true;
	private PlaylistEntry mPlaylistEntry;
	/**
	 * Full topic response, including the author, filled by updateTopicDetail and replaced after a
	 * post or delete. The dig and report handlers return early while it is null, and the adapter
	 * reads the author id from it.
	 */
	private GetTopic topicDetail;
	/**
	 * Static, so the static handler below can reach it; each onCreate replaces it with a dialog
	 * bound to the newest instance.
	 */
	static MyProgressDialog dialog;

	/**
	 * Message codes for the static handler: showProgress opens the dialog and hideProgress closes
	 * it.
	 */
	public static final int showProgress = 0;
	public static final int hideProgress = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topicdetail);
		// Must be created before the showProgress message is handled, or the handler would act on
		// a missing or stale dialog.
		dialog  = new MyProgressDialog(this);
		mTopic = (Topic) getIntent().getSerializableExtra("Topic");

		mListView = (XListView) findViewById(R.id.xListView);
		// Starts enabled; updateShowIndex switches it on or off from the page data after each
		// response.
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		// Goes through the handler because the matching hideProgress is also sent as a message,
		// from the comment-page callbacks or from the detail error path.
		Message msg = new Message();
		msg.what = showProgress;
		handler.sendMessage(msg );
		// Starts the request chain. The comment page is requested only after the detail succeeds,
		// so topicDetail is set before any row is drawn.
		updateTopicDetail();

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicDetailActivity.this.finish();
			}
		});

		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(TopicDetailActivity.this, PlayerActivity.class);
				startActivity(intent);

			}
		});

		Button button_comment = (Button) findViewById(R.id.button_comment);
		button_comment.setTextSize(16);
		button_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the registration check; getCurrentFocus is used for
				// the window token.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				tryPostTopicComment();
			}
		});

		final EditText editText_content = (EditText) findViewById(R.id.editText_content);
		editText_content
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the IME send action posts; other actions return false so the editor
						// handles them itself.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									editText_content.getWindowToken(),
									0);
							tryPostTopicComment();
							return true;
						}

						return false;
					}
				});

		ImageButton imageButton_forward = (ImageButton) findViewById(R.id.imageButton_forward);
		imageButton_forward.setVisibility(View.GONE);

		ImageButton imageButton_dig = (ImageButton) findViewById(R.id.imageButton_dig);
		imageButton_dig.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Ignores taps until the detail has loaded, since the topic id comes from
					// topicDetail.
					if (topicDetail == null)
						return;
					String url = "http://www.app.example/TopicDig";
					String commonParams = Utils
							.getParamBaseString(TopicDetailActivity.this);
					String params = "topicId=";
					params += topicDetail.getTopic().getTopicId();
					mLoadControler = RequestManager.getInstance().get(url + "?"
							+ params + "&" + commonParams,
							new RequestListener() {
								@Override
								public void onSuccess(String response,
										String url, int actionId) {
									System.out.println("actionId:" + actionId
											+ ", OnSucess!\n" + response);
									// The count is raised and shown on screen from the local
									// value, not read back from the response. For example, 12
									// becomes 13 as soon as the request succeeds.
									topicDetail.getTopic().setTotalDigCount(topicDetail.getTopic().getTotalDigCount() + 1);
									TextView item_topicdig = (TextView) findViewById(R.id.item_topicdig);
									item_topicdig.setText(topicDetail.getTopic().getTotalDigCount() + "");
									GetTopic topic = JsonUtils
											.fromJson(
													response,
													new TypeToken<GetTopic>() {
													});
									Toast.makeText(TopicDetailActivity.this,
											"点赞成功", Toast.LENGTH_SHORT).show();
									// 这个handler属于另外一个Activity
									Message msg = new Message();
									msg.what = TopicListActivity.hideProgress;
									TopicListActivity.handler.sendMessage(msg );
								}

								@Override
								public void onError(String errorMsg, String url,
										int actionId) {
									System.out.println("actionId:" + actionId
											+ ", onError!\n" + errorMsg);
									Message msg = new Message();
									msg.what = TopicListActivity.hideProgress;
									TopicListActivity.handler.sendMessage(msg );
								}

								@Override
								public void onRequest() {
									System.out.println("request send...");
								}
							}, 1);
				}
		});
		
		ImageButton imageButton_report = (ImageButton) findViewById(R.id.imageButton_report);
		imageButton_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.Confirm(TopicDetailActivity.this,
						"提示",
						"确认举报该帖子",
						"举报",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Same guard as dig: without loaded detail there is no topic id to
								// report.
								if (topicDetail == null)
									return;
								String url = "http://www.app.example/TopicReport";
								String commonParams = Utils
										.getParamBaseString(TopicDetailActivity.this);
								String params = "topicId=";
								params += topicDetail.getTopic().getTopicId();
								params += "&userId=";
								AppData appData = AppData.getInstance();
								// Without a session the userId parameter is sent with an empty
								// value.
								if (appData.session != null)
									params += appData.session.getUserId();
								RequestManager.getInstance().get(url+"?"+params+"&"+commonParams, new RequestListener() {
									
									@Override
									public void onSuccess(String response, String url, int actionId) {
										System.out.println("actionId:" + actionId
												+ ", OnSucess!\n" + response);
										Toast.makeText(TopicDetailActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
										
									}
									
									@Override
									public void onRequest() {
										System.out.println("request send...");
										
									}
									
									@Override
									public void onError(String errorMsg, String url, int actionId) {
										System.out.println("actionId:" + actionId+ ", onError!\n" + errorMsg);
										
									}
								}, 1);
								
							}
						},
						"取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
			}
		});
	}

	/**
	 * Shared by every instance. It turns showProgress and hideProgress into calls on the static
	 * dialog, and other codes are ignored.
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
			default:
				break;
			}
		}
	};

	/**
	 * Asks the server whether the current user is registered before posting. As with the report,
	 * userId is sent empty when there is no session.
	 */
	private void tryPostTopicComment() {

		String url = "http://www.app.example/CheckMOWRegisted";
		String commonParams = Utils.getParamBaseString(this);
		String params = "mowuserId=";
		AppData appData = AppData.getInstance();
		if (appData.session != null)
			params += appData.session.getUserId();
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + params + "&" + commonParams,
				new RequestListener() {
					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						MOWLoading mOWLoading = JsonUtils.fromJson(response,
								new TypeToken<MOWLoading>() {
								});
						// A result of 100 goes on to PostTopicComment; any other result shows a
						// toast and opens LoginActivity, and nothing is posted.
						if (mOWLoading.getResult() == 100) {
							PostTopicComment();
						} else {
							Toast.makeText(TopicDetailActivity.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(TopicDetailActivity.this,
									LoginActivity.class);
							startActivity(intent);
						}
					}

					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}

	// 发布评论
	private void PostTopicComment() {
		EditText editText_content = (EditText) findViewById(R.id.editText_content);
		String url = "http://www.app.example/PostTopicComment";
		String commonParams = Utils.getParamBaseString(this);
		String params = "topicId=";
		params += mTopic.getTopicId();
		params += "&userId=";
		AppData appData = AppData.getInstance();
		if (appData.session != null)
			params += appData.session.getUserId();
		params += "&content=";
		// The content is URL-encoded as UTF-8 so line breaks, such as the one from the reply
		// prefix, and non-ASCII text survive in the query string. If encoding throws, the content
		// value stays empty.
		try {
			params += URLEncoder.encode(editText_content.getText().toString(),
					"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		RequestManager.getInstance().get(
				url + "?" + params + "&" + commonParams,
				new RequestListener() {
					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						// The response replaces topicDetail, so the row owner marks later compare
						// against the author from this response.
						topicDetail = JsonUtils.fromJson(response,
								new TypeToken<GetTopic>() {
								});
						// onRefresh runs its reload 2 seconds later, so the pageSize and
						// pageNumber set just below are already in place when it sends its
						// request.
						onRefresh();
						Toast.makeText(TopicDetailActivity.this, "评论成功",
								Toast.LENGTH_SHORT).show();
						// Widens the page to cover what was loaded plus the new comment. For
						// example, 30 loaded comments give a pageSize of 31, so page 1 returns
						// them all in one reply.
						TopicDetailActivity.this.pageSize = comments.size() + 1;
						TopicDetailActivity.this.pageNumber = 0;
					}

					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.updateAnimState();
		// Redraws the rows on return. The delete button visibility depends on the session, which
		// may have changed while the user was on another screen, such as the login screen.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Closes the static dialog so it does not outlive this activity's window.
		if (dialog != null){
			dialog.colseDialog();
		}
		super.onDestroy();
	}

	/**
	 * Loads the topic header: name, relative time, content, dig, view and comment counts, avatar
	 * and image grid. On success it first starts updateShowIndex, so the comment list loads
	 * alongside the header work.
	 */
	private void updateTopicDetail() {
		
		String url = "http://www.app.example/TopicDetail";
		String commonParams = Utils.getParamBaseString(this);
		String params = "topicId=";
		params += mTopic.getTopicId();
		RequestManager.getInstance().get(url + "?" + params + "&" + commonParams,
				new RequestListener() {
					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						topicDetail = JsonUtils.fromJson(response,
								new TypeToken<GetTopic>() {
								});
						updateShowIndex();
						TextView textView_username = (TextView) findViewById(R.id.textView_username);
						textView_username.setText(topicDetail.getMowuser().getMowuserNikeName() + "");
						TextView textView_time = (TextView) findViewById(R.id.textView_time);
						textView_time.setText(RelativeDateFormat.format(topicDetail.getTopic().getTopicCreateTime()));
						TextView textView_content = (TextView) findViewById(R.id.textView_content);
						// Empty content hides the text view, so an image-only topic leaves no
						// blank gap.
						if (topicDetail.getTopic().getTopicContent().isEmpty())
						{
							textView_content.setText(topicDetail.getTopic().getTopicContent());
							textView_content.setVisibility(View.GONE);
						}else {
							textView_content.setText(topicDetail.getTopic().getTopicContent());
							textView_content.setVisibility(View.VISIBLE);
						}
						TextView item_topicdig = (TextView) findViewById(R.id.item_topicdig);
						item_topicdig.setText(topicDetail.getTopic().getTotalDigCount() + "");
						TextView item_topicview = (TextView) findViewById(R.id.item_topicview);
						item_topicview.setText(topicDetail.getTopic().getTotalViewCount() + "");
						TextView item_topicsay = (TextView) findViewById(R.id.item_topicsay);
						item_topicsay.setText(topicDetail.getTopic().getTotalCommentCount() + "");
						CircleImageView iv_avatar = (CircleImageView) findViewById(R.id.imageButton_touxiang);
						ImageListener listener = ImageLoader.getImageListener(iv_avatar, 0,0);
						MOWTingShuApplication.getImageLoader().get(topicDetail.getMowuser().getMowuserPersonImg(), listener);
						
						NoScrollGridView gridview = (NoScrollGridView) findViewById(R.id.gridview);
						ArrayList<String> minImageUrls = new ArrayList<String>();
						final ArrayList<String> imageUrls = new ArrayList<String>();
						// Builds two lists in the same order, full-size URLs for the pager and
						// thumbnails for the grid. A tapped grid position therefore indexes the
						// matching full image.
						for(int i=0;i<topicDetail.getTopic().getImages().size();i++){
							TopicImage topicImage = topicDetail.getTopic().getImages().get(i);
							imageUrls.add(topicImage.getImgUrl());
							minImageUrls.add(topicImage.getMinImgUrl());
						}
						// With no images the grid is hidden and no adapter is set; the click
						// listener is still attached.
						if (imageUrls == null || imageUrls.size() == 0) {
							gridview.setVisibility(View.GONE);
						} else {
							gridview.setAdapter(new NoScrollGridAdapter(TopicDetailActivity.this, minImageUrls));
						}

						// 点击图片进入查看大图模式
						gridview.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								imageBrower(position, imageUrls);
							}
						});
					}
					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg );
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}
	/**
	 * Opens ImagePagerActivity with the full-size URL list and the tapped index as the starting
	 * image.
	 */
	protected void imageBrower(int i, ArrayList<String> urls2) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", i);
		startActivity(intent);
	}

	/**
	 * Requests one comment page. The reply updates the page fields, appends comments and refreshes
	 * the list, and both success and error stop the pull animations and hide the progress dialog.
	 */
	private void updateShowIndex() {
		String url = "http://www.app.example/GetTopicComments";
		String commonParams = Utils.getParamBaseString(this);
		String params = "topicId=";
		params += mTopic.getTopicId();
		params += "&pageSize=";
		params += pageSize;
		params += "&pageNumber=";
		// Asks for the page after the last one received. For example, after page 2 arrives,
		// load-more requests page 3.
		params += pageNumber + 1;
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + params + "&" + commonParams,
				new RequestListener() {
					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						// A page-zero request also clears here, which catches a second refresh
						// overlapping this reply.
						if (TopicDetailActivity.this.pageNumber == 0)
							comments.clear();
						getTopic = JsonUtils.fromJson(response,
								new TypeToken<GetTopic>() {
								});
						// Without a page block, pageCount becomes 0 and pageNumber 1, so the check
						// below turns load-more off.
						if (getTopic.getPage() != null) {
							pageSize = getTopic.getPage().getPageSize();
							pageCount = getTopic.getPage().getEndNumber();
							pageNumber = getTopic.getPage().getPageNumber();
						} else {
							pageCount = 0;
							pageNumber = 1;
						}
						// For example, endNumber 3 with page 1 keeps load-more on; endNumber 3
						// with page 3 turns it off.
						if (pageCount <= pageNumber) {
							mListView.setPullLoadEnable(false);
						} else {
							mListView.setPullLoadEnable(true);
						}
						// Comments are appended, not replaced, so each load-more page adds to the
						// rows already shown.
						comments.addAll(getTopic.getComments());
						mAdapter.notifyDataSetChanged();
						onLoad();
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg );
					}

					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
						onLoad();
						Message msg = new Message();
						msg.what = hideProgress;
						handler.sendMessage(msg );
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}

	/**
	 * Ends both pull animations, whichever one started the request, and stores the current time in
	 * milliseconds as the refresh label.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(System.currentTimeMillis() + "");
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				comments.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		EditText editText_content = (EditText) findViewById(R.id.editText_content);
		editText_content.setText("回复" + pos + "楼\r\n");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Draws comments one row per entry, reusing convertView when the list supplies one.
	 */
	class ShowListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return comments.size();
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
		public View getView(final int pos, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(TopicDetailActivity.this)
						.inflate(R.layout.item_topiccomment, null);
			}
			final View v = convertView;
			final Comment comment = comments.get(pos);
			
			TextView textView_username = (TextView) v.findViewById(R.id.textView_username);
			textView_username.setText(comment.getUser().getMowuserNikeName());	
			TextView textView_time = (TextView) v.findViewById(R.id.textView_time);
			textView_time.setText(RelativeDateFormat.format(comment.getCommentTime()));
			ImageView imageView_yixiazai = (ImageView) v.findViewById(R.id.imageView_louzhu);
			// Shows the owner badge when the comment's user id equals the topic author's id from
			// topicDetail.
			imageView_yixiazai.setVisibility(topicDetail.getMowuser().getMowuserId() == comment
					.getUserId() ? View.VISIBLE : View.GONE);
			TextView textView_lou = (TextView) v.findViewById(R.id.textView_lou);
			// Floor numbers are 1-based, so position 0 shows as floor 1.
			textView_lou.setText((pos + 1) + "楼");
			
			TextView textView_content = (TextView) v.findViewById(R.id.textView_content);
			textView_content.setText(comment.getCommentContent());
			
			TextView item_topicdig = (TextView) v.findViewById(R.id.item_topicdig);
			item_topicdig.setText("0");
			
			CircleImageView iv_avatar = (CircleImageView) v.findViewById(R.id.imageButton_touxiang);
			ImageListener listener = ImageLoader.getImageListener(iv_avatar, 0,0);
			MOWTingShuApplication.getImageLoader().get(comment.getUser().getMowuserPersonImg(), listener);
			
			ImageButton imageButton_delete = (ImageButton) v.findViewById(R.id.imageButton_delete);
			AppData appData = AppData.getInstance();
			// Shows the delete button only when the comment's user matches the signed-in user, and
			// hides it without a session.
			if (appData.session != null)
				imageButton_delete
						.setVisibility((comment.getUser().getMowuserId() == appData.session
								.getUserId()) ? View.VISIBLE : View.GONE);
			else
				imageButton_delete.setVisibility(View.GONE);
			imageButton_delete.setVisibility(View.GONE);
			// Deletes by comment id; on success it replaces topicDetail from the response and
			// reloads the list from page one through onRefresh.
			imageButton_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://www.app.example/DeleteComment";
					String commonParams = Utils
							.getParamBaseString(TopicDetailActivity.this);
					String params = "commentId=";
					params += comment.getCommentId();
					RequestManager.getInstance().get(
							url + "?" + params + "&" + commonParams,
							new RequestListener() {
								@Override
								public void onSuccess(String response,
										String url, int actionId) {
									System.out.println("actionId:" + actionId
											+ ", OnSucess!\n" + response);
									Toast.makeText(TopicDetailActivity.this,
											"删除评论成功", Toast.LENGTH_SHORT).show();
									topicDetail = JsonUtils
											.fromJson(
													response,
													new TypeToken<GetTopic>() {
													});
									onRefresh();
								}

								@Override
								public void onError(String errorMsg,
										String url, int actionId) {
									System.out.println("actionId:" + actionId
											+ ", onError!\n" + errorMsg);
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
	}
}
