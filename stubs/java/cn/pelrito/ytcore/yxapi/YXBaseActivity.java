// Stand-in for the share SDK's YiXin callback activity: nothing calls back here.
package cn.pelrito.ytcore.yxapi;

import android.app.Activity;

public class YXBaseActivity extends Activity {
}
