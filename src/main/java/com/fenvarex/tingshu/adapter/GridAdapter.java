/*
 * Wraps any ListAdapter and lays its items out as rows, one LinearLayout per row with numColumns
 * weighted cells. Each row asks the inner adapter for its cells, passing the cell already in that
 * slot for reuse. A data-set observer on the inner adapter makes this adapter refresh whenever the
 * inner one changes. Clicks report both the row and the item position.
 */
package com.fenvarex.tingshu.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/** Shows the items of an inner adapter in rows of numColumns cells, following its changes. */
public class GridAdapter<T extends ListAdapter> extends BaseAdapter {
	public interface OnGridItemClickListener {
		/** pos is the row, realPos the item's position in the inner adapter. */
		void onItemClick(int pos, int realPos);
	}

	private final Context mContext;
	private final T mAdapter;
	/**
	 * Set the column count before the rows are first built, because weightSum is set only when a
	 * row is created.
	 */
	private int mNumColumns = 1;
	private OnGridItemClickListener mListener;

	public GridAdapter(Context context, T adapter) {
		mContext = context;
		mAdapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
	}

	public void setOnItemClickListener(OnGridItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		// Rounds up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and 0 items give 0 rows.
		return (mAdapter.getCount() + mNumColumns - 1) / mNumColumns;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is always a row this method built earlier.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(mContext);
			row.setWeightSum(mNumColumns);
		}
		for (int i = 0; i < mNumColumns; i++) {
			// Row 2, column 1 with 3 columns is item 7.
			final int realPos = position * mNumColumns + i;
			View old = row.getChildAt(i);
			if (realPos >= mAdapter.getCount()) {
				if (old != null) {
					// INVISIBLE rather than GONE, so a short last row keeps its empty slots and
					// its cells stay aligned with the rows above.
					old.setVisibility(View.INVISIBLE);
				}
				continue;
			}
			// The old cell goes in as convertView, so the inner adapter can rebind it instead of
			// inflating a new one.
			View cell = mAdapter.getView(realPos, old, row);
			if (cell != old) {
				if (old != null) {
					row.removeViewAt(i);
				}
				// Zero width with weight 1 gives each cell an equal 1/numColumns share of the row.
				row.addView(cell, i, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			cell.setVisibility(View.VISIBLE);
			// Set on every bind, so the listener carries this row's positions and not those of the
			// row the view last showed.
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onItemClick(position, realPos);
					}
				}
			});
		}
		return row;
	}
}
