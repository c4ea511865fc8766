/*
 * Takes all of its behaviour from the library's WXEntryActivity, unchanged.
 */
package com.fenvarex.tingshu.wxapi;

public class WXEntryActivity extends cn.pelrito.ytcore.wxapi.WXEntryActivity {
}
