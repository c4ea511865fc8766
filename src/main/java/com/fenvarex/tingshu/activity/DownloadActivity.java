/*
 * Lists the download manager's jobs in two tabs. Each tab uses a filtered copy in jobs, which the
 * adapter reads. showType picks the tab and refilters the list. While the screen is resumed,
 * refresh refilters once a second, so progress and finished downloads appear without any user
 * action. Tapping a finished chapter builds a playlist of that album's finished chapters and opens
 * PlayerActivity, and the button on each row deletes its job.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.util.download.DownloadJob;
import com.cynetec.jamendo.util.download.DownloadManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/** 下载管理: the downloaded chapters (type 1) or those still downloading (type 2). */
public class DownloadActivity extends Activity {
	/**
	 * 1 for finished and 2 for queued. It is set from the launch extra and by the tab buttons.
	 */
	private int type;
	/**
	 * Filled only by update, so it always matches the tab in type.
	 */
	private final ArrayList<DownloadJob> jobs = new ArrayList<DownloadJob>();
	private BaseAdapter mAdapter;
	private PlayTopButton imageButton_player;
	/**
	 * Created on the main thread, so refresh runs there and can touch the views.
	 */
	private final Handler mHandler = new Handler();
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			update();
			// The runnable reposts itself, and the loop ends when onPause removes it.
			mHandler.postDelayed(this, 1000);
		}
	};

	public static void launch(Context c, int type) {
		Intent intent = new Intent(c, DownloadActivity.class);
		intent.putExtra("type", type);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(DownloadActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showType(1);
			}
		});
		findViewById(R.id.button_downloading).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showType(2);
			}
		});

		mAdapter = new DownloadAdapter();
		ListView listView = (ListView) findViewById(R.id.xListView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Queued chapters have no file yet, so only the finished tab plays.
				if (type == 1) {
					play(jobs.get(position));
				}
			}
		});
		// Without a "type" extra the screen opens on the finished tab.
		showType(getIntent().getIntExtra("type", 1));
	}

	private void showType(int t) {
		type = t;
		// Each tab's marker view is shown only while that tab is chosen.
		findViewById(R.id.view_download).setVisibility(t == 1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.view_downloading).setVisibility(t == 2 ? View.VISIBLE : View.INVISIBLE);
		update();
	}

	private void update() {
		jobs.clear();
		for (DownloadJob job : getDownloadManager().getAllDownloads()) {
			// Type 1 keeps completed jobs, and any other value keeps the jobs not yet completed.
			if (job.isCompleted() == (type == 1)) {
				jobs.add(job);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/** Plays the downloaded chapters of the tapped chapter's album, starting with that chapter. */
	private void play(DownloadJob tapped) {
		Album album = tapped.getPlaylistEntry().getAlbum();
		Playlist playlist = new Playlist();
		// count only counts the tapped album's chapters, so it gives the tapped chapter's index in
		// the playlist. For jobs [A1, B1, A2] and a tap on A2, the playlist is [A1, A2] and
		// select(1) is called.
		int count = 0;
		for (DownloadJob job : jobs) {
			PlaylistEntry entry = job.getPlaylistEntry();
			// Albums are compared by id, so entries holding different Album objects for the same
			// album still match.
			if (entry.getAlbum().getAlbumId() == album.getAlbumId()) {
				playlist.addTrack(entry.getTrack(), entry.getAlbum());
				if (job == tapped) {
					playlist.select(count);
				}
				count++;
			}
		}
		// The playlist is stored in AppData and also passed in the intent.
		AppData.getInstance().downLoadPlaylist = playlist;
		Intent intent = new Intent(this, PlayerActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("playlist", playlist);
		intent.putExtras(b);
		intent.putExtra("fromDownload", true);
		// This returns to an existing PlayerActivity instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private DownloadManager getDownloadManager() {
		return MOWTingShuApplication.getInstance().getDownloadManager();
	}

	private class DownloadAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return jobs.size();
		}

		@Override
		public Object getItem(int position) {
			return jobs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field and the listener below are set again each time a
			// row is bound.
			if (convertView == null) {
				convertView = LayoutInflater.from(DownloadActivity.this).inflate(R.layout.item_download, parent, false);
			}
			final DownloadJob job = jobs.get(position);
			PlaylistEntry entry = job.getPlaylistEntry();
			((TextView) convertView.findViewById(R.id.TrackRowName)).setText(entry.getTrack().getName());
			((TextView) convertView.findViewById(R.id.TrackRowArtistAlbum)).setText(entry.getAlbum().getAlbumName());
			((TextView) convertView.findViewById(R.id.TrackRowProgress)).setText(job.getProgress() + "%");
			ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.ProgressBar);
			progressBar.setProgress(job.getProgress());
			// The bar shows only in the queued tab; finished rows show just the text.
			progressBar.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.imageButton_pause).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This removes the job, its file and its record, then refilters at once
					// instead of waiting for refresh.
					getDownloadManager().deleteDownload(job);
					update();
				}
			});
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		imageButton_player.updateAnimState();
		// Refreshes at once, and the runnable then repeats every second.
		mHandler.post(refresh);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mHandler.removeCallbacks(refresh);
	}
}
