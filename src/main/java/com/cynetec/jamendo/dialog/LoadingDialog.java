/*
 * Subclasses implement doInBackground and doStuffWithResult. AsyncTask runs doInBackground on a
 * worker thread and calls onPostExecute with its return value on the UI thread. A null return
 * means failure: the dialog closes and the failMsg toast appears. Subclasses report a WSError by
 * passing it to publishProgress, which shows its message in a separate toast before the null
 * result arrives.
 */
package com.cynetec.jamendo.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cynetec.jamendo.api.WSError;

/**
 * Runs doInBackground behind a progress dialog, then hands a non-null result to doStuffWithResult
 * or shows the failure message. The dialog is shown on the UI thread even when execute() is called
 * from another thread; backing out of it cancels the task.
 */
public abstract class LoadingDialog<Input, Result> extends AsyncTask<Input, WSError, Result> {

	protected final Activity mActivity;
	private final int mLoadingMsg;
	private final int mFailMsg;
	/**
	 * Set on the UI thread once the dialog is shown and cleared by dismiss, so it can still be
	 * null if the task finishes first.
	 */
	private ProgressDialog mDialog;

	public LoadingDialog(Activity activity, int loadingMsg, int failMsg) {
		mActivity = activity;
		mLoadingMsg = loadingMsg;
		mFailMsg = failMsg;
	}

	@Override
	protected void onPreExecute() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog = ProgressDialog.show(mActivity, "", mActivity.getString(mLoadingMsg), true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Interrupts the worker thread; AsyncTask then calls onCancelled
								// instead of onPostExecute.
								cancel(true);
							}
						});
			}
		});
	}

	@Override
	public abstract Result doInBackground(Input... params);

	public abstract void doStuffWithResult(Result result);

	@Override
	protected void onPostExecute(Result result) {
		dismiss();
		if (result == null) {
			Toast.makeText(mActivity, mFailMsg, Toast.LENGTH_LONG).show();
		} else {
			doStuffWithResult(result);
		}
	}

	@Override
	protected void onProgressUpdate(WSError... errors) {
		// Only the first error is shown, and the subclasses shown publish one error at a time.
		Toast.makeText(mActivity, errors[0].getMessage(), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled() {
		dismiss();
	}

	/** Gives up the task from doInBackground: no result is delivered. */
	protected void doCancel() {
		// Unlike a back press, this does not interrupt the thread, but onCancelled still dismisses
		// the dialog.
		cancel(false);
	}

	private void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
