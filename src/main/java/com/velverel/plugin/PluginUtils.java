package com.velverel.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The joint between the game and its plug-ins. The game's main activity starts it with itself and
 * the listener that receives every result; the game and other classes find a plug-in by its
 * getPluginFunc().
 */
public class PluginUtils {
    public interface ResultListener {
        void onResult(int command, int status, String msg);
    }

    private static final PluginUtils instance = new PluginUtils();
    private final Map<Integer, InterfacePlugin> plugins = new HashMap<Integer, InterfacePlugin>();
    private Activity mainActivity;
    private ResultListener listener;

    public static PluginUtils getInstance() {
        return instance;
    }

    /**
     * A plug-in reads the main activity while it is created, so the activity is set first.
     */
    public void start(Activity activity, ResultListener resultListener) {
        mainActivity = activity;
        listener = resultListener;
        InterfacePlugin weiXin = new PluginWeiXin();
        plugins.put(weiXin.getPluginFunc(), weiXin);
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public InterfacePlugin getPlugin(int func) {
        return plugins.get(func);
    }

    /**
     * Hands a result to the game on the main thread, after the caller has gone on.
     */
    public static void onPluginResultAsync(final int command, final int status, final String msg) {
        final ResultListener resultListener = instance.listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                resultListener.onResult(command, status, msg);
            }
        });
    }
}
