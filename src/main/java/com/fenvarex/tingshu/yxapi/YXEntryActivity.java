package com.fenvarex.tingshu.yxapi;

import cn.pelrito.ytcore.yxapi.YXBaseActivity;

/**
 * 易信分享
 */
public class YXEntryActivity extends YXBaseActivity {
}
