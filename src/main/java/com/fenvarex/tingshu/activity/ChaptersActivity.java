/*
 * Shows one album's chapter list, loaded page by page, and lets the user play a chapter, pick
 * chapters to download, or toggle the album as a favourite. onCreate takes the album from the
 * intent, shows the shared progress dialog and calls updateAlbumInfo. On success that call
 * replaces mAlbum and then calls updateShowIndex for the first page. That call, refresh and
 * load-more all append chapters and rebuild the album's Track array, so chapter i and track i
 * always match for the adapter. The isDownloadState flag switches the bottom buttons and row
 * checkboxes between browse mode and selection mode, and CancelDownload returns to browse mode.
 * Playback hands the album and index to PlayerActivity through AppData, or appends to the running
 * playlist when the screen was opened from the player.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.fenvarex.tingshu.model.Chapter;
import com.fenvarex.tingshu.model.GetAlbumById;
import com.fenvarex.tingshu.model.GetAlbumsRelevant;
import com.fenvarex.tingshu.model.UserSetting;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.ui.XListView.IXListViewListener;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.cynetec.jamendo.media.PlayerEngine;
import com.cynetec.jamendo.util.download.DownloadManager;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

public class ChaptersActivity extends Activity implements IXListViewListener, OnItemClickListener {

	private XListView mListView;
	private ShowListAdapter mAdapter;
	
	/**
	 * Last parsed album-details response; its album replaces mAlbum once it arrives.
	 */
	private GetAlbumById getAlbumById;
	/**
	 * Last parsed chapter page; it supplies both the paging data and the chapters appended to the
	 * list.
	 */
	private GetAlbumsRelevant getAlbumsRelevant;
	
	/**
	 * Used only to delay refresh and load-more work by two seconds.
	 */
	private Handler mHandler;
	
	private LoadControler mLoadControler = null;
	
	/**
	 * Chapters shown by the adapter, in the same order as mAlbum's tracks; cleared whenever a load
	 * starts from page zero.
	 */
	private ArrayList<Chapter> chapters = new ArrayList<Chapter>();
	
	/**
	 * Sent with each request, then replaced by the page size the server reports.
	 */
	private int pageSize = 30;
	/**
	 * End page number reported by the server; once pageNumber reaches it, load-more is turned off.
	 */
	private int pageCount;
	/**
	 * Number of the last page loaded; 0 means nothing is loaded yet, and each request asks for
	 * pageNumber + 1.
	 */
	private int pageNumber = 0;
	
	/**
	 * Static so the static handler below can reach it; each onCreate replaces it with a dialog for
	 * the new activity.
	 */
	static MyProgressDialog dialog;
	public static final int showProgress = 0;
	public static final int hideProgress = 1;
	/**
	 * The message codes showProgress and hideProgress open and close the shared dialog; any other
	 * code is ignored.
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
	
	/**
	 * True while the user is picking chapters to download; the row checkboxes and the bottom
	 * button labels depend on it.
	 */
	private boolean isDownloadState = false;
	
	private Album mAlbum;
    private PlaylistEntry mPlaylistEntry;
    
	private TextView textView_download;
	private ImageView imageView_download;
	private TextView textView_addtofavorite;
	private ImageView imageView_addtofavorite;
	private Database mDatabase;
	
	private PlayerEngine getPlayerEngine() {
        return MOWTingShuApplication.getInstance().getPlayerEngineInterface();
    }
	
	/**
	 * Read from the intent; when true, picking a chapter appends to the current playlist and
	 * returns a result instead of starting the player.
	 */
	private boolean fromPlayer = false;
	/**
	 * Set when album details arrive, so only the next chapter load scrolls to the player's current
	 * item.
	 */
	private boolean gotoPlayItem = false;  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapters);

		dialog = new MyProgressDialog(this);
		
		// The album must be in the intent; its name is shown at once and its id drives every
		// request below.
		mAlbum = getIntent().getParcelableExtra("album");
		fromPlayer = getIntent().getBooleanExtra("fromPlayer", false);
        
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		
		TextView textView_name = (TextView) findViewById(R.id.textView_name); 
		textView_name.setText(mAlbum.getAlbumName());
		
		// The progress stays up until the first chapter page loads or the album request fails.
		Message msg1 = new Message();
		msg1.what = showProgress;
		handler.sendMessage(msg1);
		
		// Starts the load chain: album details first, then the first chapter page.
		updateAlbumInfo();
		
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(ChaptersActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});
		
		final Button Button_cancel = (Button) findViewById(R.id.Button_cancel);
		Button_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CancelDownload();
			}
		});
		
		RelativeLayout relativeLayout_download = (RelativeLayout) findViewById(R.id.relativeLayout_download);
		textView_download = (TextView) findViewById(R.id.textView_download);
		imageView_download = (ImageView) findViewById(R.id.imageView_download);
		relativeLayout_download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In selection mode this button checks every track, so it acts as select-all; the
				// loop tolerates an album with no tracks yet.
				if (isDownloadState) {
					for (int i=0; mAlbum.getTracks() != null && i<mAlbum.getTracks().length; i++) {
						Track track = mAlbum.getTracks()[i];
						track.setChecked(true);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// Entering selection mode relabels both bottom buttons, hides their icons and
					// swaps the back and player buttons for cancel; notifyDataSetChanged makes
					// each row show its checkbox.
					isDownloadState = true;
					textView_download.setText("全选");
					textView_addtofavorite.setText("下载");
					imageView_download.setVisibility(View.INVISIBLE);
					imageView_addtofavorite.setVisibility(View.INVISIBLE);
					
					ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
					PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
					
					Button_cancel.setVisibility(View.VISIBLE);
					imageButton_back.setVisibility(View.INVISIBLE);
					imageButton_player.setVisibility(View.INVISIBLE);
					
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		RelativeLayout relativeLayout_addtofavorite = (RelativeLayout) findViewById(R.id.relativeLayout_addtofavorite);
		textView_addtofavorite = (TextView) findViewById(R.id.textView_addtofavorite);
		imageView_addtofavorite = (ImageView) findViewById(R.id.imageView_addtofavorite);
		relativeLayout_addtofavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In selection mode this button downloads the checked tracks; otherwise it toggles
				// the album as a favourite.
				if (isDownloadState) {
					boolean isWifiActivity = false;
				
					// Wi-Fi counts only if some network whose type name is WIFI is connected; with
					// no connectivity service or no networks the flag stays false and the user is
					// asked about mobile data.
					ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectivity != null) {
						NetworkInfo[] infos = connectivity.getAllNetworkInfo();
						if (infos != null) {
							for (NetworkInfo ni : infos) {
								if (ni.getTypeName().equals("WIFI") && ni.isConnected()) {
									isWifiActivity = true;
									break;
								}
							}
						}
					}
				
					if (isWifiActivity) {
						// Each checked track is queued with the album attached; unchecked tracks
						// are skipped.
						for (int i=0; i<mAlbum.getTracks().length; i++) {
							Track track = mAlbum.getTracks()[i];
							
			                if (track.isChecked()) {
			                	PlaylistEntry playlistEntry = new PlaylistEntry();
			                	playlistEntry.setAlbum(mAlbum);
			                	playlistEntry.setTrack(track);
			        			MOWTingShuApplication.getInstance().getDownloadManager().download(playlistEntry);
			                }
			                
						}
						
						// Leaving selection mode unchecks every track before the download list
						// opens with argument 2.
						CancelDownload();
						DownloadActivity.launch(ChaptersActivity.this, 2);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ChaptersActivity.this);
						builder.setTitle("提示");
				    	builder.setMessage("您正在使用移动数据，是否继续？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								// Agreeing to mobile data looks for the first setting of type 2
								// and, if its value is 1, asks the server to set it to 0; only the
								// first matching entry is examined.
								AppData appData = AppData.getInstance();
								if (appData.userSettings != null) {
									for (int i=0; i<appData.userSettings.size(); i++) {
										UserSetting userSetting = appData.userSettings.get(i);
										if (userSetting.getMowsettingType() == 2) {
											if (userSetting.getMowsettingValue() == 1) {
												updateUserSetting(2, 0);
											}
											break;
										}
									}
								}
								
								// Same queuing as the Wi-Fi path, run only after the user
								// confirms.
								for (int i=0; i<mAlbum.getTracks().length; i++) {
									Track track = mAlbum.getTracks()[i];
									
					                if (track.isChecked()) {
					                	PlaylistEntry playlistEntry = new PlaylistEntry();
					                	playlistEntry.setAlbum(mAlbum);
					                	playlistEntry.setTrack(track);
					        			MOWTingShuApplication.getInstance().getDownloadManager().download(playlistEntry);
					                }
					                
								}
								
								CancelDownload();
								DownloadActivity.launch(ChaptersActivity.this, 2);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						Dialog noticeDialog = builder.create();
	        			// Taps outside the dialog do not dismiss it, so the user must pick one of
	        			// the two buttons.
	        			noticeDialog.setCanceledOnTouchOutside(false);
	        			noticeDialog.show();
					}
				} else {
					// The local database decides whether this tap removes or adds the favourite.
					if (mDatabase.hasFavoritesAlbum(mAlbum.getAlbumId())) {
						String url = "http://www.tingshu.example/DeleteCollectionGroup";
				        String commonParams = Utils.getParamBaseString(ChaptersActivity.this);
				        
				        String params = "userId=";
				        AppData appData = AppData.getInstance();
				        // Without a session the userId parameter is sent empty.
				        if (appData.session != null) {
				        	params += appData.session.getUserId();
				        }

				        params += "&albumIds=";
				        String albumIds = "" + mAlbum.getAlbumId();
				        try {
							params += URLEncoder.encode(albumIds.trim(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
				        
				        RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestListener() {
				            @Override
				            public void onSuccess(String response, String url, int actionId) {
				                System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
				                
				                Toast.makeText(ChaptersActivity.this, "删除收藏专辑成功", Toast.LENGTH_SHORT).show();
				                
				                // The local favourite and the button change only after the server
				                // confirms; on error both stay as they were.
				                mDatabase.removeFromFavoritesAlbum(mAlbum.getAlbumId());
				        			
				        		textView_addtofavorite.setText("收藏");
				        		imageView_addtofavorite.setImageResource(R.drawable.collection1_buttton);
				            }
				            @Override
				            public void onError(String errorMsg, String url, int actionId) {
				                System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
				                
				                Toast.makeText(ChaptersActivity.this, "删除收藏专辑失败", Toast.LENGTH_SHORT).show();
				            }
				            @Override
				            public void onRequest() {
				                System.out.println("request send...");
				            }
				        }, 1); // actionId
					} else {
						String url = "http://www.tingshu.example/AddCollection";
				        String commonParams = Utils.getParamBaseString(ChaptersActivity.this);
				        
				        String params = "userId=";
				        AppData appData = AppData.getInstance();
				        if (appData.session != null) {
				        	params += appData.session.getUserId();
				        }
				
				        params += "&albumId=";
				        params += mAlbum.getAlbumId();
				        
				        RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestListener() {
				            @Override
				            public void onSuccess(String response, String url, int actionId) {
				                System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
				                
				                Toast.makeText(ChaptersActivity.this, "专辑收藏成功", Toast.LENGTH_SHORT).show();
				                
				                // Same rule as removal: the album is stored locally only after the
				                // server reports success.
				                mDatabase.addToFavoritesAlbum(mAlbum);
				        			
				        		textView_addtofavorite.setText("取消收藏");
				        		imageView_addtofavorite.setImageResource(R.drawable.collection2_buttton);
				            }
				            @Override
				            public void onError(String errorMsg, String url, int actionId) {
				                System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
				                
				                Toast.makeText(ChaptersActivity.this, "专辑收藏失败", Toast.LENGTH_SHORT).show();
				            }
				            @Override
				            public void onRequest() {
				                System.out.println("request send...");
				            }
				        }, 1); // actionId
					}
				}
			}
		});
		
		final ImageButton imageButton_zhankai = (ImageButton) findViewById(R.id.imageButton_zhankai);
		imageButton_zhankai.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView textView_album = (TextView) findViewById(R.id.textView_album); 
				// Lifts the line limit on the description and hides the expand button; nothing in
				// this class restores the limit.
				textView_album.setMaxLines(Integer.MAX_VALUE);
				
				imageButton_zhankai.setVisibility(View.INVISIBLE);
			}
		});
		
		// The label and icon set here match the stored favourite state when the screen opens.
		mDatabase = new DatabaseImpl(this);
        if (mDatabase.hasFavoritesAlbum(mAlbum.getAlbumId())) {
			textView_addtofavorite.setText("取消收藏");
    		imageView_addtofavorite.setImageResource(R.drawable.collection2_buttton);
		} else {
			textView_addtofavorite.setText("收藏");
    		imageView_addtofavorite.setImageResource(R.drawable.collection1_buttton);
		}
	}
	
	// 更新用户设置
	private void updateUserSetting(int settingType, int settingValue) {
        // Sends the new value for one setting type as GET parameters with the common parameters
        // appended; success shows a toast, and failure is only logged.
        String url = "http://www.tingshu.example/UpdateUserSetting";
        String commonParams = Utils.getParamBaseString(this);
        
        String params = "userId=";
        AppData appData = AppData.getInstance();
        if (appData.session != null) {
        	params += appData.session.getUserId();
        }

        params += "&settingType=";
        params += settingType;
        
        params += "&settingValue=";
        params += settingValue;
        
        mLoadControler = RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestListener() {
            @Override
            public void onSuccess(String response, String url, int actionId) {
                System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
                
                Toast.makeText(ChaptersActivity.this, "更新设置成功", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(String errorMsg, String url, int actionId) {
                System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
            }
            @Override
            public void onRequest() {
                System.out.println("request send...");
            }
        }, 1); // actionId
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		// Rows are redrawn on return so the downloaded markers show downloads that finished while
		// away.
		imageButton_player.updateAnimState();
	
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes the shared static dialog so it is not left showing after this activity goes.
		if (dialog != null) {
			dialog.colseDialog();
		}
		super.onDestroy();
	}
	
	private void updateAlbumInfo() {
		// Fetches full album details; on success mAlbum is replaced, so later code, including the
		// artist name given to new tracks, uses the server's copy.
		String url = "http://www.tingshu.example/GetAlbumById";
        String commonParams = Utils.getParamBaseString(this);
        
        String params = "albumId=";
        params += mAlbum.getAlbumId();

        RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestListener() {
            @Override
            public void onSuccess(String response, String url, int actionId) {
                System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
                
                getAlbumById = JsonUtils.fromJson(response, new TypeToken<GetAlbumById>() {});
                
                // mAlbum is replaced before updateShowIndex runs, so the chapter tracks are
                // attached to the server's album object.
                mAlbum = getAlbumById.getAlbum();
                
                // The coming first page will scroll to the player's current track.
                gotoPlayItem = true;
                
                updateShowIndex();
                
                TextView textView_name = (TextView) findViewById(R.id.textView_name); 
        		textView_name.setText(getAlbumById.getAlbum().getAlbumName());
        		
        		ImageView imageView_artist = (ImageView) findViewById(R.id.imageView_album);
        		ImageListener listener = ImageLoader.getImageListener(imageView_artist, 0, 0);
                // The ImageLoader fills the cover view when the image arrives; 0 and 0 mean no
                // placeholder and no error image.
                MOWTingShuApplication.getImageLoader().get(getAlbumById.getAlbum().getAlbumCover(), listener);
        		
        		TextView textView_artist = (TextView) findViewById(R.id.textView_album);
        		textView_artist.setText(getAlbumById.getAlbum().getAlbumDesc());
        		
        		TextView textView_count = (TextView) findViewById(R.id.textView_count);
        		textView_count.setText("章节列表（共" + getAlbumById.getAlbum().getAlbumChapter() + "章节）");
        		
        		TextView item_download = (TextView) findViewById(R.id.item_download);
        		item_download.setText(ConstantMethod.getFormatplayNumber(getAlbumById.getAlbum().getPlayNumber()));
            }
            @Override
            public void onError(String errorMsg, String url, int actionId) {
                System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
                // On failure no chapters are requested, so the progress dialog has to be hidden
                // here.
                Message msg = new Message();
        		msg.what = hideProgress;
        		handler.sendMessage(msg);
            }
            @Override
            public void onRequest() {
                System.out.println("request send...");
            }
        }, 1); // actionId
	}
	
	private void CancelDownload() {
		// Returns to browse mode: restores the icons and labels, recomputes the favourite label
		// from the database, swaps cancel back for the back and player buttons, and unchecks every
		// track so a later selection starts empty.
		imageView_download.setVisibility(View.VISIBLE);
		imageView_addtofavorite.setVisibility(View.VISIBLE);
		
		isDownloadState = false;
		textView_download.setText("下载");
		if (mDatabase.hasFavoritesAlbum(mAlbum.getAlbumId())) {
			textView_addtofavorite.setText("取消收藏");
    		imageView_addtofavorite.setImageResource(R.drawable.collection2_buttton);
		} else {
			textView_addtofavorite.setText("收藏");
    		imageView_addtofavorite.setImageResource(R.drawable.collection1_buttton);
		}
		
		Button Button_cancel = (Button) findViewById(R.id.Button_cancel);
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		
		Button_cancel.setVisibility(View.INVISIBLE);
		imageButton_back.setVisibility(View.VISIBLE);
		imageButton_player.setVisibility(View.VISIBLE);
		
		if (mAlbum.getTracks() != null) {
			for (int i=0; i<mAlbum.getTracks().length; i++) {
				Track track = mAlbum.getTracks()[i];
				track.setChecked(false);
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void updateShowIndex() {
		// Requests the chapter page numbered pageNumber + 1 and, on success, appends it to both
		// chapters and mAlbum's tracks.
		String url = "http://www.tingshu.example/GetChapters";
        String commonParams = Utils.getParamBaseString(this);
        
        String params = "albumId=";
        params += mAlbum.getAlbumId();

        // 每页显示条数
        params += "&pageSize=";
        params += pageSize;

        // 当前页码
        params += "&pageNumber=";
        // Example: after a refresh pageNumber is 0, so page 1 is requested.
        params += (pageNumber + 1);
        
        mLoadControler = RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestListener() {
            @Override
            public void onSuccess(String response, String url, int actionId) {
                System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
                
                // A load from page zero replaces the list; later pages append to it.
                if (pageNumber == 0) {
                	chapters.clear();
                }
                
                getAlbumsRelevant = JsonUtils.fromJson(response, new TypeToken<GetAlbumsRelevant>() {});
                
                // Paging fields come from the server; with no page object, pageCount 0 and
                // pageNumber 1 make the check below turn load-more off.
                if (getAlbumsRelevant.getPage() != null) {
                	pageSize = getAlbumsRelevant.getPage().getPageSize();
                	pageCount = getAlbumsRelevant.getPage().getEndNumber();
                	pageNumber = getAlbumsRelevant.getPage().getPageNumber();
                } else {
                	pageCount = 0;
                	pageNumber = 1;
                }
                
                // Example: the server reports page 1 with end number 3, so 3 > 1 keeps load-more
                // on; once page 3 arrives, 3 <= 3 turns it off.
                if (pageCount <= pageNumber) {
        			mListView.setPullLoadEnable(false);
        		} else {
        			mListView.setPullLoadEnable(true);
        		}
                
                // The same chapter list is converted to tracks below, so the two stay the same
                // length.
                chapters.addAll(getAlbumsRelevant.getChapters());
                
                mAdapter.notifyDataSetChanged();
                // Stops whichever pull-to-refresh or load-more animation started this request.
                onLoad();
                
                Track[] tracks = mAlbum.getTracks();
                
                ArrayList<Track> allTracks = new ArrayList<Track>();
                
                // pageNumber now holds the page just received: on page 1 the track array is
                // rebuilt from scratch, otherwise existing tracks are kept and the new ones
                // appended, keeping track i matched to chapter i.
                if (pageNumber != 1) {
                	if (tracks != null) {
	                	allTracks.addAll(Arrays.asList(tracks));
	                }
                }
                
                for (int i=0; i<getAlbumsRelevant.getChapters().size(); i++) {
                	Chapter chapter = getAlbumsRelevant.getChapters().get(i);
                	
                	Track track = new Track();
                	
                	track.setId(chapter.getChapterId());
                	track.setName(chapter.getChapterName());
                	track.setArtistname(mAlbum.getArtist().getArtistName());
                	// Length and size arrive as strings; a non-numeric value throws
                	// NumberFormatException here, leaving the tracks unset and the progress dialog
                	// showing.
                	track.setDuration(Integer.parseInt(chapter.getChapterLong()));
                	track.setUrl(chapter.getChapterLocation());
                	track.setStream(chapter.getChapterLocation());
                	track.setSize(Double.parseDouble(chapter.getChapterSize()));
                	// The chapter index is stored as the track's album number.
                	track.setNumAlbum(chapter.getChapterIdx());
                	
                	allTracks.add(track);
                }
                
                mAlbum.setTracks(allTracks.toArray(new Track[0]));
                
    			// The player's selected index plus one is the list position, the same one-row
    			// offset that onItemClick subtracts.
    			if (gotoPlayItem) {
    				Playlist playerPlaylist = MOWTingShuApplication.getInstance().getPlayerEngineInterface().getPlaylist();
    				if (playerPlaylist != null) {
    					int index = playerPlaylist.getSelectedIndex();
    					mListView.setSelection(index + 1);
    				}
    				gotoPlayItem = false;
    			}
                
                Message msg = new Message();
        		msg.what = hideProgress;
        		handler.sendMessage(msg);
            }
            @Override
            public void onError(String errorMsg, String url, int actionId) {
                System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
                // On failure the loading animations still stop and the progress is hidden, but the
                // paging state is unchanged, so the same page is asked for next time.
                onLoad();
                Message msg = new Message();
        		msg.what = hideProgress;
        		handler.sendMessage(msg);
            }
            @Override
            public void onRequest() {
                System.out.println("request send...");
            }
        }, 1); // actionId
	}
	
	private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // The refresh time is set to the raw millisecond count as text.
        mListView.setRefreshTime(System.currentTimeMillis() + "");
    }

	@Override
	public void onRefresh() {
		// After a two-second delay the list is emptied and paging reset to zero, so the next load
		// replaces everything.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				chapters.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		 // After two seconds, asks for the page after pageNumber.
		 mHandler.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				 updateShowIndex();
			 }
		 }, 2000);
	}
	
	/**
	 * Rows come from chapters, and each row also reads mAlbum's track at the same position, so the
	 * track array must be at least as long as chapters.
	 */
	class ShowListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chapters.size();
		}
		
		@Override
		public Object getItem(int pos) {
			// Returns the position itself, not the chapter.
			return pos;
		}
		
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int pos, View v, ViewGroup p) {
			if (v == null) {
				// Rows are recycled when possible; every field below is reset on each call so
				// nothing stale remains from another chapter.
				v = LayoutInflater.from(ChaptersActivity.this).inflate(R.layout.item_chapter, null);
			}
			
			final Chapter chapter = chapters.get(pos);
			final Track track = mAlbum.getTracks()[pos];
			
			TextView textView = (TextView) v.findViewById(R.id.item_title);
    		String title = chapter.getChapterName();
    		// Titles of 16 or more characters keep the first 8 and the last 3 characters around an
    		// ellipsis; a 20-character title becomes 14 characters.
    		if (title.length() >= 16) {
    			title = title.substring(0, 8) + "..." + title.substring(title.length()-3);
    		}
    		textView.setText(title);
    		
    		TextView item_history = (TextView) v.findViewById(R.id.item_history);
    		// Shows the formatted size and duration; both are parsed from strings on every bind.
    		item_history.setText(ConstantMethod.getFormatSize(Double.parseDouble(chapter.getChapterSize())) + "   " + ConstantMethod.getTimeFromInt(Integer.parseInt(chapter.getChapterLong())));
    		
    		ImageView imageView_yixiazai = (ImageView) v.findViewById(R.id.imageView_yixiazai);
    		
    		DownloadManager downloadManager = MOWTingShuApplication.getInstance().getDownloadManager();
    		// The downloaded mark follows the download manager, which is why onResume redraws the
    		// list.
    		imageView_yixiazai.setVisibility(downloadManager.hasDownloadChapter(chapter.getChapterId()) ? View.VISIBLE : View.INVISIBLE);
    		
    		TextView item_yishoucang = (TextView) v.findViewById(R.id.item_yishoucang);
    		item_yishoucang.setVisibility(View.INVISIBLE);
    		
    		CheckBox checkbox_current = (CheckBox) v.findViewById(R.id.checkbox_current);
    		// The old listener is removed first, so setting the recycled checkbox's state does not
    		// write to the track that used this row before.
    		checkbox_current.setOnCheckedChangeListener(null);
    		checkbox_current.setChecked(track.isChecked());
    		// GONE rather than INVISIBLE in browse mode, so the checkbox takes no room.
    		checkbox_current.setVisibility(isDownloadState ? View.VISIBLE : View.GONE);
    		checkbox_current.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checkbox state lives in the Track, so it survives scrolling and is read
					// when downloads start.
					track.setChecked(isChecked);
				}
    		});
			
			return v;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// go to play page
        Intent intent = new Intent(ChaptersActivity.this, PlayerActivity.class);
        
        // Clears the activities above an existing PlayerActivity instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // An empty playlist is passed; the player gets the album and index through AppData.
        Playlist playlist = new Playlist();
        
        AppData appData = AppData.getInstance();
        appData.playListAlbum = mAlbum;
        // List positions are one ahead of chapter indexes, so position 1 is chapter 0.
        appData.playIndex = position - 1;
        
        Bundle b = new Bundle();
        b.putParcelable("playlist", playlist);
        
        intent.putExtras(b);
        
        // from player
        if (fromPlayer) {
        	// When opened from the player, tracks the playlist does not yet have are appended,
        	// then the intent is returned as the result. Example: with 30 tracks in the playlist
        	// and 60 in the album, tracks 30 to 59 are added.
        	Playlist playerPlaylist = MOWTingShuApplication.getInstance().getPlayerEngineInterface().getPlaylist();
        	
            int startIndex = playerPlaylist.getAllTracks().length;
            for (int i=startIndex; i<mAlbum.getTracks().length; i++) {
            	Track track = mAlbum.getTracks()[i];
            	playerPlaylist.addTrack(track, mAlbum);
            }
            
            setResult(RESULT_OK, intent);
            finish();
        } else {
        	startActivity(intent);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the analytics call in onResume.
		MobclickAgent.onPause(this);
	}
}
