package com.velverel.coz2b.zg.wxapi;

/**
 * WeChat Pay answers the app by starting this activity.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
