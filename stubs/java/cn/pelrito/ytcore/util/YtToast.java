// Stand-in for the share SDK's toast helper.
package cn.pelrito.ytcore.util;

import android.content.Context;
import android.widget.Toast;

public class YtToast {

	public static void showS(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
