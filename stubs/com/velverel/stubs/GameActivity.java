package com.velverel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.velverel.plugin.ActivityLifeCycle;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the game's main activity (the host): it starts the plug-in framework with itself,
 * prints each result that the game receives, and forwards its onCreate and onResume to the plug-in.
 */
public class GameActivity extends Activity {
    public static final List<String> results = new ArrayList<>();

    public static InterfacePlugin weiXin() {
        return PluginUtils.getInstance().getPlugin(19);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        results.clear();
        PluginUtils.getInstance().start(this, (command, status, msg) -> {
            String line = "result " + command + " " + status + " " + msg;
            System.out.println(line);
            results.add(line);
        });
        weiXin().onLifeCycle(ActivityLifeCycle.Create, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        weiXin().onLifeCycle(ActivityLifeCycle.Resume, null);
    }

    /**
     * Runs the main looper, as the game's UI does, until done or ten seconds have passed.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
    }
}
