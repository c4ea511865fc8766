/*
 * Builds and at once shows an AlertDialog with a title, a message and positive and negative
 * buttons. The resource-id overload resolves each string and hands off to the string overload.
 */
package com.fenvarex.tingshu.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Two-button confirmation dialogs. */
public class DialogHelper {
	public static void Confirm(Context context, int title, int message, int ok,
			DialogInterface.OnClickListener okListener, int cancel, DialogInterface.OnClickListener cancelListener) {
		// Each id must be a valid string resource, or getString throws.
		Confirm(context, context.getString(title), context.getString(message), context.getString(ok), okListener,
				context.getString(cancel), cancelListener);
	}

	public static void Confirm(Context context, String title, String message, String ok,
			DialogInterface.OnClickListener okListener, String cancel, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(ok, okListener)
				.setNegativeButton(cancel, cancelListener).show();
	}
}
