/*
 * Holds the last request that receive() read, which answer() then replies to; receive() consumes
 * started activities one at a time, so one aimed at another package is dropped.
 */
package com.velverel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.UUID;

import org.robolectric.Robolectric;

/**
 * Stands in for the WeChat app under Robolectric; the real WeChat Open SDK stays. It puts WeChat in
 * the package manager, so that the SDK registers the app and sends it requests, reads each request
 * that the SDK sent to WeChat, and answers it as WeChat does: through the SDK's own channel, to the
 * app's entry activity.
 */
public class WeChat {
    private static final String PACKAGE = "com.tencent.mm";
    private final Application app;
    private Intent request;

    public WeChat(Application app) throws ReflectiveOperationException {
        this.app = app;
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                PACKAGE + ".plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The next request that the SDK sent to WeChat, as one printed line; null when there is none.
     */
    public String receive() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
            return null;
        }
        request = intent;
        Bundle extras = intent.getExtras();
        String line;
        if (type() == ConstantsAPI.COMMAND_SENDAUTH) {
            line = "SendAuth scope=" + new SendAuth.Req(extras).scope;
        } else if (type() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayReq pay = new PayReq();
            pay.fromBundle(extras);
            line = "PayReq appId=" + pay.appId + " partnerId=" + pay.partnerId + " prepayId=" + pay.prepayId
                    + " nonceStr=" + pay.nonceStr + " timeStamp=" + pay.timeStamp + " package=" + pay.packageValue
                    + " sign=" + pay.sign;
        } else {
            WXMediaMessage msg = new SendMessageToWX.Req(extras).message;
            line = msg.mediaObject.getClass().getSimpleName();
            if (msg.mediaObject instanceof WXWebpageObject) {
                line += " url=" + ((WXWebpageObject) msg.mediaObject).webpageUrl + " title=" + msg.title;
            } else {
                line += " image=" + size(((WXImageObject) msg.mediaObject).imageData);
            }
            line += " thumb=" + size(msg.thumbData);
        }
        line = "wechat received " + line;
        System.out.println(line);
        return line;
    }

    /**
     * Answers the last request received with errCode, and with a code of its own for a login.
     */
    public void answer(int errCode) throws ClassNotFoundException {
        BaseResp resp = type() == ConstantsAPI.COMMAND_SENDAUTH ? new SendAuth.Resp()
                : type() == ConstantsAPI.COMMAND_PAY_BY_WX ? new PayResp() : new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = request.getStringExtra("_wxapi_basereq_transaction");
        if (resp instanceof SendAuth.Resp && errCode == BaseResp.ErrCode.ERR_OK) {
            ((SendAuth.Resp) resp).code = UUID.randomUUID().toString();
        }
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName()
                + (resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
        args.content = request.getStringExtra("_mmessage_content");
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.launchMode = 0;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        // Robolectric only records started activities, so the entry activity of the answer is
        // built here, running its onCreate at once.
        Intent answer = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(answer.getComponent().getClassName())
                .asSubclass(Activity.class), answer).setup();
    }

    private int type() {
        return request.getIntExtra("_wxapi_command_type", 0);
    }

    private static String size(byte[] data) {
        if (data == null) {
            return "none";
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
