// Stand-in for the share SDK's WeChat callback activity: nothing calls back here.
package cn.pelrito.ytcore.wxapi;

import android.app.Activity;

public class WXEntryActivity extends Activity {
}
