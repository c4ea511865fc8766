/*
 * Wraps one ProgressDialog built against the top-level activity. It shows a loading message and
 * cannot be closed by a touch outside.
 */
package com.fenvarex.tingshu.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.fenvarex.tingshu.R;

/** The loading dialog the screens show while a request runs. */
public class MyProgressDialog {
	private final ProgressDialog mDialog;

	public MyProgressDialog(Context context) {
		// A child activity of a tab or ActivityGroup has no window token of its own.
		while (context instanceof Activity && ((Activity) context).getParent() != null) {
			// Climbs until it reaches an activity with no parent.
			context = ((Activity) context).getParent();
		}
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getString(R.string.loading));
		// Only outside touches are blocked; the dialog's cancelable flag is left as it is.
		mDialog.setCanceledOnTouchOutside(false);
	}

	public void showProgress() {
		// Repeated calls while the dialog is shown do nothing.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void colseDialog() {
		// Does nothing when the dialog is not showing.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
