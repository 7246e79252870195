package com.velverel.stubs;

import android.app.Application;

import com.velverel.coz2b.zg.R;
import com.velverel.plugin.InterfacePlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example: the game's main activity starts the plug-in under Robolectric, beside the
 * stand-ins of WeChat and of the game's servers, and sends the commands that the command line gives:
 * -Drequest= (1 share, 4 log in, 0 pay; several with commas), -Dparams= (their JSON, split by ;),
 * -Dconfigs= (JSON for changeConfigs), -Danswer= (WeChat's errCode, or none: the player comes back
 * to the game), -Dwechat=absent.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameServers servers = new GameServers(app.getString(R.string.wei_xin_app_id));
        WeChat weChat = "absent".equals(System.getProperty("wechat")) ? null : new WeChat(app);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        InterfacePlugin plugin = GameActivity.weiXin();
        plugin.changeConfigs(new JSONObject().put("generateUrl", servers.url("/order"))
                .put("loginUrl", servers.url("/login")));
        plugin.changeConfigs(new JSONObject(System.getProperty("configs", "{}")));
        String[] requests = System.getProperty("request", "1").split(",");
        String[] params = System.getProperty("params", "{}").split(";");
        for (int i = 0; i < requests.length; i++) {
            plugin.sendCommand(i + 1, Integer.parseInt(requests[i]), new JSONObject(params[Math.min(i, params.length - 1)]));
        }
        String[] received = new String[1];
        GameActivity.waitFor(() -> weChat != null && (received[0] = weChat.receive()) != null
                || !GameActivity.results.isEmpty());
        int before = GameActivity.results.size();
        if (received[0] == null) {
            System.out.println("wechat received nothing");
        } else {
            game.pause();
            String answer = System.getProperty("answer", "0");
            if (!answer.equals("none")) {
                weChat.answer(Integer.parseInt(answer));
            }
            game.resume();
            GameActivity.waitFor(() -> GameActivity.results.size() > before);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        servers.stop();
    }
}
