/*
 * Fills one grid or list cell per Artist from the list it is given. getView reuses a recycled cell
 * when one is offered, inflating the layout only otherwise. It then sets the picture through the
 * app's shared Volley ImageLoader and sets the name text. Positions double as item ids.
 */
package com.fenvarex.tingshu.adapter;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.model.Artist;

/** Cells of artists: picture and name. */
public class ArtistAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<Artist> mArtists;

	public ArtistAdapter(Context context, ArrayList<Artist> artists) {
		mContext = context;
		mArtists = artists;
	}

	@Override
	public int getCount() {
		return mArtists.size();
	}

	@Override
	public Object getItem(int position) {
		return mArtists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow positions, so they are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the adapter view adds the cell itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_tingshuguan_tab_artist, parent, false);
		}
		// Both views are set on every call, since a recycled cell still shows the artist it last
		// held.
		Artist artist = mArtists.get(position);
		((NetworkImageView) convertView.findViewById(R.id.item_artist_img)).setImageUrl(artist.getArtistImg(),
				MOWTingShuApplication.getImageLoader());
		((TextView) convertView.findViewById(R.id.textView_artistname)).setText(artist.getArtistName());
		return convertView;
	}
}
