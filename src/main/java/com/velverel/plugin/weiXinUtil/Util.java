package com.velverel.plugin.weiXinUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velverel.plugin.helper.MoYuLog;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class Util {
    /**
     * The picture file at path, or null when it can't be read.
     */
    public static Bitmap getSDCardImg(String path) {
        return new File(path).canRead() ? BitmapFactory.decodeFile(path) : null;
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * The body of a GET; "" when the server can't be reached or answers with an error, which
     * its callers' JSON parsing then reports.
     */
    public static String executeHttpGet(String url) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            return httpClient.execute(new HttpGet(url), new BasicResponseHandler());
        } catch (Exception e) {
            MoYuLog.i("executeHttpGet failed:" + e);
            return "";
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
