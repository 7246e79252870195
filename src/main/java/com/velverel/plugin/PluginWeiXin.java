/*
 * Bridges the host's plugin commands to the WeChat Open SDK for three jobs: sharing a link or
 * image, logging in, and paying. sendCommand claims the single request slot curRequestCode, which
 * holds -1 while idle, and dispatches by request number; a second command arriving while the slot
 * is held is answered at once with status 2. Results come back later through onResp for SDK
 * responses, or from the background threads in getDataForServer and getLoginMessage; apart from
 * that busy answer, each report through PluginUtils.onPluginResultAsync also resets the slot to
 * -1. pluginWeiXinInit, run on the Create lifecycle event, creates the SDK handle that every later
 * SDK call uses, and changeConfigs supplies the server URLs and client id used by payment and
 * login.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.velverel.coz2b.zg.R;
import com.velverel.plugin.helper.MoYuLog;
import com.velverel.plugin.weiXinUtil.Util;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWeiXin implements InterfacePlugin {
    private static final String TAG_WEI_XIN = "PluginWeiXin";
    private static final String PAY_FUNC = "wechat";
    /**
     * Command id of the one pending request, or -1 when idle; it is the id every result report is
     * sent under.
     */
    private int curRequestCode = -1;
    private IWXAPI api;
    /**
     * Read once at construction, and appId below is read through it, so the plugin can only be
     * built once getMainActivity yields an activity.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();
    /**
     * All shares go to the timeline scene; nothing in this class changes it.
     */
    private int mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
    private String appId = mContext.getResources().getString(R.string.wei_xin_app_id);
    /**
     * True while an auth request has been sent or its code is being exchanged; while set, a Resume
     * event leaves the pending request alone.
     */
    private Boolean isLogin = false;

    /**
     * Starts null and is only set by changeConfigs; payment posts to it.
     */
    private String generateUrl = null;
    // 是否支持微信的标识
    private Boolean registerFlag = false;

    @Override
    public void changeConfigs(JSONObject params) {
        // Only keys present in params are applied, so a partial update keeps the earlier values of
        // the others.
        MoYuLog.i("" + params);
        if (params.has("generateUrl")) {
            generateUrl = params.optString("generateUrl");

        }
        if (params.has("clientId")) {
            clientId = params.optInt("clientId");
        }
        if (params.has("loginUrl")) {
            loginUrl = params.optString("loginUrl");
        }
    }
    @Override
    public void sendCommand(int command, int request, JSONObject params) {
        MoYuLog.i("params:" + params + command);
        // Only one request may be in flight; the newcomer gets status 2 and the pending one is
        // left untouched.
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(command, 2, null);
            return;
        }
        curRequestCode = command;
        // Request 1 shares, 4 logs in or out, 0 pays; a share with both url and text wins over an
        // image share, and one with neither fails with status 4.
        if (request == 1) {
            MoYuLog.i("share" + params);
            if (params.has("url") && params.has("text")) {
                shareUrl(params);
            } else if (params.has("image")) {
                shareImage(params);
            } else {
                onError(null);
            }
        } else if (request == 4) {
            try {
                // A logout request reports success, frees the slot and returns here without
                // sending any authorization request.
                if (params != null && params.has("logout") && params.getBoolean("logout")) {
                    PluginUtils.onPluginResultAsync(command, 0, null);
                    curRequestCode = -1;
                    return;
                }
            } catch (JSONException e) {
                // A "logout" value that is not a boolean lands here, and the code then goes on to
                // send a login request.
                e.printStackTrace();
            }
            sendOAuthRequest();
        } else if (request == 0) {
            getDataForServer(params);
        }
    }

    @Override
    public void setDebugMode(boolean isDebug) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle activityLifeCycle, Bundle bundle) {
        switch (activityLifeCycle) {
            case Create:
                // Creates and registers the SDK handle; any SDK call before this event would find
                // api still null.
                pluginWeiXinInit(mContext);
                break;

            case Resume:
                MoYuLog.i("onResume" + curRequestCode);
                // Nothing pending, so there is nothing to close.
                if(curRequestCode < 0){
                    break;
                }
                // Returning to the activity with a pending share or pay and no login in progress
                // closes that request with status 2, the same code used for a user cancel.
                if (!isLogin) {
                    PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                    curRequestCode = -1;
                }
                break;

        }
    }

    @Override
    public int getPluginFunc() {
        return 19;
    }

    @Override
    public String getPluginInfo() {
        return TAG_WEI_XIN;
    }

    public void onReq(BaseReq req) {
        // 第三方发出请求
    }

    public void onResp(BaseResp resp) {
        MoYuLog.i("" + curRequestCode);
        // Only a login's code keeps isLogin set, while it is exchanged; any other answer ends it.
        isLogin = resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // 用户操作成功
                if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX || resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                    curRequestCode = -1;
                    MoYuLog.i("resp ok");
                } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    String code = ((SendAuth.Resp) resp).code;
                    // The authorization code is exchanged with the login server on a background
                    // thread; the slot stays held until that returns.
                    getLoginMessage(code);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 用户取消
                PluginUtils.onPluginResultAsync(curRequestCode, 2, resp.errStr);
                curRequestCode = -1;
                MoYuLog.i("resp cancel");
                break;
            // Status mapping: cancel gives 2, unsupported gives 1, and auth denied or any other
            // error gives 4.
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                // 不支持错误
                PluginUtils.onPluginResultAsync(curRequestCode, 1, resp.errStr);
                curRequestCode = -1;
                MoYuLog.i("resp unsupport");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 认证被否决
                PluginUtils.onPluginResultAsync(curRequestCode, 4, resp.errStr);
                curRequestCode = -1;
                MoYuLog.i("resp auth denied");
                break;
            default:
                // 其它错误
                PluginUtils.onPluginResultAsync(curRequestCode, 4, resp.errStr);
                curRequestCode = -1;
                MoYuLog.i("resp unknow error");
                break;
        }
    }

    public Boolean pluginWeiXinInit(Activity context) {
        // The third argument asks the SDK to check the app signature; registerFlag records whether
        // registration succeeded, and judgeSupport checks it before SDK requests.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        registerFlag = api.registerApp(appId);
        MoYuLog.i(registerFlag.toString());
        return registerFlag;
    }

    public Boolean handleIntent(Intent i, IWXAPIEventHandler handler) {
        // Returns whether the SDK recognised and handled the intent; handler is the object the SDK
        // passes the decoded request or response to.
        Boolean openReturn = api.handleIntent(i, handler);
        MoYuLog.i(openReturn.toString());
        return openReturn;
    }

    private void shareImage(JSONObject params) {
        // judgeSupport has already reported failure and freed the slot when it returns false.
        if (!judgeSupport()) {
            return;
        }
        try {
            // A missing "image" key throws JSONException and ends in the catch below.
            Bitmap sdCardImg = Util.getSDCardImg(params.getString("image"));
            WXImageObject imgObj = new WXImageObject(sdCardImg);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = mTargetScene;
            // The request is sent on the UI thread; a true result only means it was handed over,
            // and the outcome arrives in onResp.
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    Boolean sendFlag = api.sendReq(req);
                    if (!sendFlag) {
                        PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
                        curRequestCode = -1;
                        MoYuLog.i("share failed");
                    }
                    MoYuLog.i(sendFlag.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            curRequestCode = -1;
        }
    }

    private void shareUrl(JSONObject params) {
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = params.getString("url");
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = params.getString("text");
            Bitmap iconImg = null;
            // optString gives an empty string rather than null for a missing key, so the asset
            // fallback below is what covers a path that yields no bitmap.
            String sdImgPath = params.optString("image");
            if (sdImgPath != null) {
                iconImg = Util.getSDCardImg(sdImgPath);
            }
            if (iconImg == null) {
                // Bundled default thumbnail; if it cannot be read either, the message is sent
                // without thumbData.
                iconImg = getImageFromAssetsFile("res/image/weixin_image.png");
            }
            if (iconImg != null) {
                // The true flag is passed to Util.bmpToByteArray together with the bitmap it
                // converts.
                msg.thumbData = Util.bmpToByteArray(iconImg, true);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = mTargetScene;
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    Boolean sendFlag = api.sendReq(req);
                    if (!sendFlag) {
                        onError(null);
                        MoYuLog.i("share url failed");
                    }
                    MoYuLog.i(sendFlag.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            onError("JSON Error");
        }
    }

    // 从assets 文件夹中获取文件并读取数据
    private Bitmap getImageFromAssetsFile(String fileName) {
        // Returns null when the asset cannot be opened, and BitmapFactory.decodeStream also
        // returns null for data it cannot decode.
        Bitmap image = null;
        AssetManager am = mContext.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private void sendOAuthRequest() {
        if (!judgeSupport()) {
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();
        // The userinfo scope asks for the user's profile, and the state string is sent with the
        // request and returned in the SDK's response.
        req.scope = "snsapi_userinfo";
        req.state = "coz2b";
        // isLogin is set only when the request was sent; a failed send is reported by onError.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Boolean openReturn = api.sendReq(req);
                if (!openReturn) {
                    // onError reports status 4 and frees the slot; isLogin then becomes false, so
                    // a later Resume does not report again.
                    onError(null);
                }
                isLogin = openReturn;
                MoYuLog.i(openReturn.toString() + curRequestCode);
            }
        });
    }

    /**
     * Two-step payment: the order is fetched from generateUrl on a background thread, since
     * Android forbids network calls on the main thread, then handed to pay on the UI thread.
     */
    private void getDataForServer(final JSONObject params) {
        if (!judgeSupport()) {
            return;
        }
        new Thread(new Runnable() {

            public void run() {
                try {
                    // All six keys are required; any missing one throws JSONException and ends in
                    // the "JSON format error" report.
                    String product = params.getString("product");
                    String uid = params.getString("uid");
                    String sid = params.getString("sid");
                    String plat = params.getString("plat");
                    String ext = params.getString("ext");
                    String lan = params.getString("lan");
                    HttpPost httppost = new HttpPost(generateUrl);
                    try {
                        List<NameValuePair> nParams = new ArrayList<NameValuePair>();
                        nParams.add(new BasicNameValuePair("clientId",String.valueOf(clientId)));
                        // func is always sent as "wechat", alongside clientId from changeConfigs
                        // and the caller's fields, as a UTF-8 form body.
                        nParams.add(new BasicNameValuePair("func", PAY_FUNC));
                        nParams.add(new BasicNameValuePair("product", product));
                        nParams.add(new BasicNameValuePair("uid", uid));
                        nParams.add(new BasicNameValuePair("sid", sid));
                        nParams.add(new BasicNameValuePair("plat", plat));
                        nParams.add(new BasicNameValuePair("lan", lan));
                        nParams.add(new BasicNameValuePair("ext", ext));
                        httppost.setEntity(new UrlEncodedFormEntity(nParams, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        onError("{\"reason\":\"Http Param error\"}");
                        return;
                    }
                    // 发送请求 并等待返回
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    try {
                        // BasicResponseHandler throws for HTTP status codes of 300 or above, so a
                        // server error also ends in the "Http Request error" report.
                        String orderInfo = httpClient.execute(httppost, new BasicResponseHandler());
                        // The reply must be a JSON object; text that does not parse also falls
                        // into the generic catch below.
                        final JSONObject orderParams = new JSONObject(orderInfo);

                        mContext.runOnUiThread(new Runnable() {
                            public void run() {
                                MoYuLog.i("orderInfo" + orderInfo);
                                pay(orderParams);
                            }
                        });
                        return;
                    } catch (Exception e) {
                        onError("{\"reason\":\"Http Request error\"}");
                        return;
                    } finally {
                        // Runs after either return above, so the connection manager is shut down
                        // on success and on failure.
                        httpClient.getConnectionManager().shutdown();
                    }

                } catch (JSONException e) {
                    onError("{\"reason\":\"JSON format error\"}");
                }
            }
        }).start();
    }

    /**
     * payParams must carry appid, partnerid, prepayid, noncestr, timestamp, package and sign; only
     * ext is optional, and a missing required key is reported as a JSON error with status 4.
     */
    private void pay(JSONObject payParams) {
        try {
            PayReq request = new PayReq();
            request.appId = payParams.getString("appid");
            request.partnerId = payParams.getString("partnerid");
            request.prepayId = payParams.getString("prepayid");
            request.nonceStr = payParams.getString("noncestr");
            request.timeStamp = payParams.getString("timestamp");
            request.packageValue = payParams.getString("package");
            request.sign = payParams.getString("sign");
            request.extData = payParams.optString("ext");
            // A true result only means the request reached the SDK; the payment outcome arrives
            // later in onResp as a pay response.
            Boolean sendFlag = api.sendReq(request);
            if (!sendFlag) {
                onError(null);
                MoYuLog.i("pay failed");
            }
            MoYuLog.i("正常拉起支付" + sendFlag);
        } catch (JSONException e) {
            e.printStackTrace();
            onError("JSON Error");
            MoYuLog.i("pay failed");
        }
    }

    /**
     * Shared failure path, also called from background threads: status 4 with errMsg as the data,
     * then the slot is freed.
     */
    private void onError(String errMsg) {
        PluginUtils.onPluginResultAsync(curRequestCode, 4, errMsg);
        curRequestCode = -1;
        MoYuLog.i("onError_" + errMsg);
    }

    private Boolean judgeSupport() {
        // Registration failure is checked before installation, so at most one toast is shown; both
        // paths report status 4 and free the slot.
        if (!registerFlag) {
            PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
            curRequestCode = -1;
            // Toasts are posted to the UI thread because callers such as getDataForServer may run
            // elsewhere.
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, "微信应用注册失败，请检查配置！", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        } else if (!api.isWXAppInstalled()) {
            PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
            curRequestCode = -1;
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, "暂不支持微信功能", Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        return true;
    }

    private String buildTransaction(final String type) {
        // Prefixes the current millisecond count with the type, e.g. type "img" at 1234 ms gives
        // "img1234"; a null type gives just "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }
//##########################自定义逻辑的封面###################################

    private String loginUrl = null;
    /**
     * Sent in both the login URL and the payment form; it stays 0 until changeConfigs provides
     * one.
     */
    private int clientId;

    private void getLoginMessage(String code) {
        // e.g. loginUrl "L", code "abc" and clientId 7 give "L?code=abc&clientId=7".
        final String url = loginUrl + "?code=" + code + "&clientId=" + clientId;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String loginResp = Util.executeHttpGet(url);
                try {
                    JSONObject loginObj = new JSONObject(loginResp);
                    // A reply counts as success only when "code" is present and equals 0; the
                    // openid is then returned to the host as {"id":"<openid>"}.
                    if (loginObj.has("code") && loginObj.getInt("code") == 0) {
                        String openid = loginObj.getString("openid");
                        String loginInfo = String.format("{\"id\":\"%s\"}", openid);
                        PluginUtils.onPluginResultAsync(curRequestCode, 0, loginInfo);
                        MoYuLog.i("login success" + loginInfo+curRequestCode);
                        curRequestCode = -1;
                        // Each outcome clears isLogin, so a later Resume can again close requests
                        // left pending.
                        isLogin = false;

                    }else {
                        String errmsg = loginObj.optString("errmsg");
                        PluginUtils.onPluginResultAsync(curRequestCode, 4, errmsg);
                        curRequestCode = -1;
                        isLogin = false;
                        MoYuLog.i("getLoginMessage failed:" + errmsg);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("JSON Error");
                    isLogin = false;
                }
            }
        }).start();
    }

}
