/*
 * Shows one subject's albums in a paged, pull-to-refresh list, under a header built from the
 * Subject passed in the launching intent. onCreate builds the header and list, shows the progress
 * dialog through the static handler, and calls updateShowIndex. That request's success callback
 * merges the returned page into albumItems, updates the paging fields and turns load-more on or
 * off. Refresh and load-more post a delayed reload; refresh also resets pageNumber to 0, so the
 * next response replaces the list instead of extending it. Each row has a play button, which
 * resumes a stored playlist or fetches chapters through getChaptersAndPlay, and a favourite button
 * that toggles the album on the server and in the local database.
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
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Chapter;
import com.fenvarex.tingshu.model.GetAlbumsRelevant;
import com.fenvarex.tingshu.model.Subject;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.ui.XListView;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SubjectDetailActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	//网络请求
    private LoadControler mLoadControler = null;

    
    private Database mDatabase;
    private XListView mListView;
    private ShowListAdapter mAdapter;
    private GetAlbumsRelevant getAlbumsRelevant;
    private Subject subject;
    /**
     * Backing list read directly by ShowListAdapter; the first-page response clears it before
     * appending, and refresh clears it before reloading.
     */
    private ArrayList<Album> albumItems = new ArrayList<Album>();
    private Handler mHandler;
    
    /**
     * Static so the static handler can reach it; every onCreate replaces it, so messages always
     * act on the dialog of the most recently created instance.
     */
    static MyProgressDialog dialog;
    public static final int showProgress = 0;
    public static final int hideProgress = 1;
    /**
     * Uses the looper of the thread that loads this class and maps showProgress/hideProgress onto
     * the shared dialog; other message codes are ignored.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
         switch(msg.what){
         case showProgress:
                 dialog.showProgress();
                 break;
         case hideProgress:
                 dialog.colseDialog();
                 break;
         }
        };
 };
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subjectdetail);
		dialog = new MyProgressDialog(this);
		mDatabase = new DatabaseImpl(this);
		
		View headerView = LayoutInflater.from(this).inflate(R.layout.activity_subjectdetail_header, null);
		
    	Bundle extras = getIntent().getExtras();
    	// The header views are filled only when extras exist; otherwise they keep their layout
    	// defaults.
    	if (extras != null) {
    		subject = (Subject) extras.getSerializable("subject");
    		
    		ImageView imageView_artist = (ImageView) headerView.findViewById(R.id.imageView_artist);
			// Passing 0 for both resource ids means no placeholder and no error image are shown.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView_artist, 0, 0);
			MOWTingShuApplication.getImageLoader().get(subject.getSubjectImg(), listener);
			
			TextView TextView_name = (TextView) headerView.findViewById(R.id.TextView_name);
    		TextView_name.setText(subject.getSubjectTitle());

    		TextView item_download = (TextView) headerView.findViewById(R.id.item_download);
    		item_download.setText(ConstantMethod.getFormatplayNumber(subject.getSubjectViewNumber()));
    		
    		TextView textView_artist = (TextView) headerView.findViewById(R.id.textView_artist);
    		textView_artist.setText(subject.getSubjectDesc());
    	}
    	
	    mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mAdapter = new ShowListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		// The inflated header becomes a list row after XListView's own refresh header, which is
		// why onItemClick shifts positions by two.
		mListView.addHeaderView(headerView);
		// The progress dialog is shown before the first request; both the success and error
		// callbacks hide it again.
		Message msg = new Message();
        msg.what = showProgress;
        handler.sendMessage(msg);
        updateShowIndex();
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
    	imageButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubjectDetailActivity.this.finish();
			}
		});
	}
	
	@Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this); 
    }

	
	@Override
	protected void onDestroy() {
    	if (dialog != null)	 {
    		dialog.colseDialog();
    	}
		super.onDestroy();
	}
	
	
	
	/**
	 * pageNumber is the last page loaded, with 0 meaning none yet, and each request asks for
	 * pageNumber + 1. pageCount holds the server's endNumber. Example: the first response reports
	 * page 1 with endNumber 3, so the next load-more asks for page 2.
	 */
	private int pageSize = 8, pageNumber = 0, pageCount;
	private void updateShowIndex() {
    	String url = "http://api.audiobook.example/subjectDetail";
		String param = Utils.getParamBaseString(this);
		String params = "subjectId=";
		params += subject.getSubjectId();
		params += "&pageSize=";
		params += pageSize;
		params += "&pageNumber=";
		params += pageNumber + 1;
		mLoadControler = RequestManager.getInstance()
        		.get(url+"?"+params+"&"+param, 
        				new RequestManager.RequestListener() {
				              @Override
				              public void onRequest() {
				            	  
				            	  System.out.println("request send...");
				              }

				              @Override
				              public void onSuccess(String response, String url, int actionId) {
				            	  System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
				            	  
				            	  // pageNumber is still 0 only for the first load or after
				            	  // onRefresh, so the old rows are dropped and the new page
				            	  // replaces them.
				            	  if (pageNumber == 0) {
				            		  albumItems.clear();
				            	  }
				            	  getAlbumsRelevant = JsonUtils.fromJson(response, new TypeToken<GetAlbumsRelevant>() {});
				            	  if (getAlbumsRelevant.getPage() != null)
				            	  {
					            	  // The server's paging values overwrite the local ones, so a
					            	  // later request continues from the page the server reports
					            	  // rather than from a local counter.
					            	  pageSize = getAlbumsRelevant.getPage().getPageSize();
					            	  pageCount = getAlbumsRelevant.getPage().getEndNumber();
					            	  pageNumber = getAlbumsRelevant.getPage().getPageNumber();
				            	  } else {
				            		  mListView.setPullLoadEnable(false);
				            	  }
				            	  // Load-more stays enabled only while endNumber is above the
				            	  // current page. With endNumber 3, page 2 leaves it on; page 3
				            	  // turns it off.
				            	  if (pageCount <= pageNumber) {
				            		  mListView.setPullLoadEnable(false);
				            	  } else {
				            		  mListView.setPullLoadEnable(true);
				            	  }
				            	  albumItems.addAll(getAlbumsRelevant.getSubject().getAlbums());
				            	  // The adapter reads albumItems directly, so the list must be
				            	  // notified after every change.
				            	  mAdapter.notifyDataSetChanged();
				            	  onLoad();
				            	  
				            	  Message msg = new Message();
			                      msg.what = hideProgress;
			                      handler.sendMessage(msg);
				              }

				              @Override
				              public void onError(String errorMsg, String url, int actionId) {
				            	  System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
				            	  onLoad();
				            	  Message msg = new Message();
			                      msg.what = hideProgress;
			                      handler.sendMessage(msg);
				              }
		        		}, 1);
    }

	/**
	 * Ends the refresh and load-more animations together, whichever one started the request, and
	 * stamps the header with the raw millisecond time as a string.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(System.currentTimeMillis()+"");
	}

	@Override
	public void onRefresh() {
		// The reload runs two seconds later on the activity's own handler, which keeps the
		// pull-down spinner visible for that time.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The list is emptied and pageNumber set to 0 before the request, so the request
				// asks for page 1 and the success callback treats the response as a first page.
				albumItems.clear();
				mAdapter.notifyDataSetChanged();
				pageNumber = 0;
				updateShowIndex();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// pageNumber is left unchanged, so the request asks for the page after the last one
		// loaded.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateShowIndex();
				}
			}, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// the list has two header rows (refresh header and subject header) and a footer
		if (position < 2 || position - 2 >= albumItems.size()) {
			return;
		}
		// Subtracting the two leading header rows maps the list position to an album; for example,
		// position 5 selects albumItems index 3.
		Album album = albumItems.get(position-2);
		Intent intent = new Intent(this, ChaptersActivity.class);
		Bundle b = new Bundle();
		// ChaptersActivity receives the album as a Parcelable under the key "album".
		b.putParcelable("album", album);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	/**
	 * Fetches every chapter of an album in one request (pageSize 1000), turns the chapters into
	 * Tracks and opens the player. Progress goes through MainActivity's static handler, not this
	 * class's handler.
	 */
	private void getChaptersAndPlay(final Album album) {
		Message msg = new Message();
        msg.what = MainActivity.showProgress;
        MainActivity.handler.sendMessage(msg);
    	String url = "http://api.audiobook.example/GetChapters";
		String param = Utils.getParamBaseString(this);
		String params = "albumId=";
		params += album.getAlbumId();
		params += "&pageSize=1000&pageNumber=1";
		mLoadControler = RequestManager.getInstance()
        		.get(url+"?"+params+"&"+param, 
        				new RequestManager.RequestListener() {
				              @Override
				              public void onRequest() {
				            	  System.out.println("request send...");
				              }

				              @Override
				              public void onSuccess(String response, String url, int actionId) {
				            	  System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
				            	  
				            	  GetAlbumsRelevant getAlbumsRelevant = JsonUtils.fromJson(response, new TypeToken<GetAlbumsRelevant>() {});
				            	  ArrayList<Track> allTracks = new ArrayList<Track>();
								  // Each Chapter becomes a Track. Integer.parseInt and
								  // Double.parseDouble throw NumberFormatException if the length
								  // or size strings are not numeric, and then the player is never
								  // opened.
								  for (int i=0; i < getAlbumsRelevant.getChapters().size(); i++) {
									  Chapter chapter = getAlbumsRelevant.getChapters().get(i);
									  Track track = new Track();
									  track.setId(chapter.getChapterId());
									  track.setName(chapter.getChapterName());
									  // The artist name comes from the album that was clicked,
									  // because each chapter carries none.
									  track.setArtistname(album.getArtist().getArtistName());
									  track.setDuration(Integer.parseInt(chapter.getChapterLong()));
									  track.setUrl(chapter.getChapterLocation());
									  track.setStream(chapter.getChapterLocation());
									  track.setSize(Double.parseDouble(chapter.getChapterSize()));
									  track.setNumAlbum(chapter.getChapterIdx());
									  allTracks.add(track);
				            	  }
								  // The tracks are attached to the album object parsed from this
								  // response, not to the album argument, and that parsed album is
								  // what the player receives.
								  getAlbumsRelevant.getAlbum().setTracks(allTracks.toArray(new Track[]{}));
								  
		        				  Intent intent = new Intent(SubjectDetailActivity.this, PlayerActivity.class);
		        				  // The bundled Playlist is empty; the player finds the album and
		        				  // start position through the AppData singleton, and playIndex 0
		        				  // starts at the first chapter.
		        				  Playlist playlist = new Playlist();
		        				  AppData appData = AppData.getInstance();
		        				  appData.playListAlbum = getAlbumsRelevant.getAlbum();
		        				  appData.playIndex = 0;
		        				  Bundle b = new Bundle();
		        				  b.putParcelable("playlist", playlist);
		        				  intent.putExtras(b);
		        				  startActivity(intent);
				            	  
				            	  Message msg = new Message();
			                      msg.what = MainActivity.hideProgress;
			                      MainActivity.handler.sendMessage(msg);
			                      
				              }

				              @Override
				              public void onError(String errorMsg, String url, int actionId) {
				            	  System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
				            	  // On error the dialog is only hidden; no player is started and
				            	  // the user sees no message.
				            	  Message msg = new Message();
			                      msg.what = MainActivity.hideProgress;
			                      MainActivity.handler.sendMessage(msg);
				              }
		        		}, 1);
	}
	
	@Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this); 
    }
	
	/**
	 * Binds albumItems to rows. Its positions exclude the header rows, and getItem returns the
	 * position rather than the Album.
	 */
	class ShowListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return albumItems.size();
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
				// A layout is inflated only when there is no recycled view; every field below is
				// set on each call because recycled rows still hold another album's data.
				v = LayoutInflater.from(SubjectDetailActivity.this).inflate(R.layout.item_subjectdetail, null);
			}
			final Album album = albumItems.get(pos);
			ImageView imageView_specialty = (ImageView) v.findViewById(R.id.item_specialty);
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView_specialty, 0, 0);
			MOWTingShuApplication.getImageLoader().get(album.getAlbumCover(), listener);
			
			TextView item_title = (TextView) v.findViewById(R.id.item_title);
			item_title.setText(album.getAlbumName());
			
			TextView item_artist = (TextView) v.findViewById(R.id.item_artist);
			item_artist.setText(album.getArtist().getArtistName());
			
			TextView item_hui = (TextView) v.findViewById(R.id.item_hui);
			item_hui.setText("共 "+album.getChapterCount()+" 回");
			
			TextView item_download = (TextView) v.findViewById(R.id.item_download);
			item_download.setText(ConstantMethod.getFormatplayNumber(album.getPlayNumber()));
					
			View view_sividing = v.findViewById(R.id.view_sividing);
			// The divider is hidden on the last row only; it is set visible again on every other
			// row so recycled views do not keep the hidden state.
			if (pos == (albumItems.size() - 1)) {
				view_sividing.setVisibility(View.INVISIBLE);
			} else {
				view_sividing.setVisibility(View.VISIBLE);
			}
					
			ImageView imageButton_play = (ImageView) v.findViewById(R.id.imageButton_play);
			// A new listener is set on every bind so that it captures this row's album, not the
			// album the recycled view showed before.
			imageButton_play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saved playlists are keyed by the album id as a string. If none is stored,
					// chapters are fetched from the server and playback starts from the first
					// chapter.
					String playlistName = album.getAlbumId()+"";
					Database database = new DatabaseImpl(SubjectDetailActivity.this);
					Playlist playlist = database.loadPlaylist(playlistName);
					if (playlist == null) {
						getChaptersAndPlay(album);
					} else {
						Intent intent = new Intent(SubjectDetailActivity.this, PlayerActivity.class);
					
						//同步进度条
						PlaylistEntry playlistEntry = playlist.getSelectedTrack();
						// Restores the selected track's saved position from play history before
						// playback starts, so playing resumes where it stopped.
						Track track = database.queryChapterPlayHistorys(playlistEntry.getTrack().getId());
						if(track != null){
							playlistEntry.getTrack().setProgress(track.getProgress());
						}
						// The player engine opens and starts the stored playlist before
						// PlayerActivity is shown, so that activity finds playback already
						// running.
						MOWTingShuApplication.getInstance().getPlayerEngineInterface().openPlaylist(playlist);
						MOWTingShuApplication.getInstance().getPlayerEngineInterface().play();
						
						startActivity(intent);
					}
				}
			});
					
			final ImageButton imageButton_collection = (ImageButton) v.findViewById(R.id.imageButton_collection);
			imageButton_collection.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The local favourites table decides whether the server is asked to remove the
					// album or to add it.
					if (mDatabase.hasFavoritesAlbum(album.getAlbumId())) {
				    	String url = "http://api.audiobook.example/DeleteCollectionGroup";
						String param = Utils.getParamBaseString(SubjectDetailActivity.this);
						String params = "userId=";
						AppData appData = AppData.getInstance();
						// Without a session the userId parameter is sent empty.
						if (appData.session != null) {
							params += appData.session.getUserId();
						}
						params += "&albumIds=";
						String albumIds = album.getAlbumId()+"";
						try {
							// Java guarantees UTF-8 support, so the catch branch is not reached in
							// practice.
							params += URLEncoder.encode(albumIds.trim(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						RequestManager.getInstance()
				        		.get(url+"?"+params+"&"+param, 
				        				new RequestManager.RequestListener() {
						              @Override
						              public void onRequest() {
						            	  System.out.println("request send...");
						              }

						              @Override
						              public void onSuccess(String response, String url, int actionId) {
						            	  System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
										  Toast.makeText(SubjectDetailActivity.this, "删除收藏专辑成功", Toast.LENGTH_SHORT).show();
										  // The local database and the icon change only after the
										  // server confirms; on error both keep their previous
										  // state.
										  mDatabase.removeFromFavoritesAlbum(album.getAlbumId());
										  imageButton_collection.setImageResource(R.drawable.collection1_theme);
						              }

						              @Override
						              public void onError(String errorMsg, String url, int actionId) {
						            	  System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
										  Toast.makeText(SubjectDetailActivity.this, "删除收藏专辑失败", Toast.LENGTH_SHORT).show();
						              }
				        		}, 1);
					} else {
				    	String url = "http://api.audiobook.example/AddCollection";
						String param = Utils.getParamBaseString(SubjectDetailActivity.this);
						String params = "userId=";
						AppData appData = AppData.getInstance();
						if (appData.session != null) {
							params += appData.session.getUserId();
						}
						params += "&albumId=";
						params += album.getAlbumId();
						RequestManager.getInstance()
				        		.get(url+"?"+params+"&"+param, 
				        				new RequestManager.RequestListener() {
						              @Override
						              public void onRequest() {
						            	  System.out.println("request send...");
						              }

						              @Override
						              public void onSuccess(String response, String url, int actionId) {
						            	  System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
										  Toast.makeText(SubjectDetailActivity.this, "专辑收藏成功", Toast.LENGTH_SHORT).show();
										  // The whole Album is stored locally so that
										  // hasFavoritesAlbum reports it as a favourite on later
										  // binds.
										  mDatabase.addToFavoritesAlbum(album);
										  imageButton_collection.setImageResource(R.drawable.collection2_theme);
						              }

						              @Override
						              public void onError(String errorMsg, String url, int actionId) {
						            	  System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
						            	  Toast.makeText(SubjectDetailActivity.this, "专辑收藏失败", Toast.LENGTH_SHORT).show();
						              }
				        		}, 1);
					}
				}
				
			});
			// The icon is set from the local database at every bind, so recycled rows show the
			// right favourite state.
			if(mDatabase.hasFavoritesAlbum(album.getAlbumId())) {
				 imageButton_collection.setImageResource(R.drawable.collection2_theme);
			} else {
				 imageButton_collection.setImageResource(R.drawable.collection1_theme);
			}
			return v;
		}
	}
}
