package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What the plug-in framework asks of every plug-in; PluginUtils finds a plug-in by its func.
 */
public interface InterfacePlugin {
    void changeConfigs(JSONObject params);

    void sendCommand(int command, int request, JSONObject params);

    void setDebugMode(boolean isDebug);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onLifeCycle(ActivityLifeCycle activityLifeCycle, Bundle bundle);

    int getPluginFunc();

    String getPluginInfo();
}
