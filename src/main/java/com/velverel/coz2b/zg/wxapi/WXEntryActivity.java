package com.velverel.coz2b.zg.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWeiXin;

/**
 * WeChat answers the app by starting this activity: it hands the answer to the plug-in and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private PluginWeiXin plugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 19 is PluginWeiXin's getPluginFunc().
        plugin = (PluginWeiXin) PluginUtils.getInstance().getPlugin(19);
        plugin.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        plugin.onReq(req);
    }

    @Override
    public void onResp(BaseResp resp) {
        plugin.onResp(resp);
    }
}
