/*
 * Robolectric tests that drive the WeChat plug-in through the host activity and the real Open SDK.
 * Before each test, fresh local servers and a WeChat package are set up, GameActivity is started
 * (which registers plug-in 19), and the URLs and clientId 7 are configured. A test sends
 * plugin.sendCommand(command, request, params), reads what the SDK sent with weChat.receive(),
 * answers with weChat.answer(errCode), and compares the "result command status msg" lines the
 * host's listener collected. Request 1 shares, 4 logs in and 0 pays; results arrive through the
 * main looper, so they are read only after spinning it.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.velverel.coz2b.zg.R;
import com.velverel.stubs.GameActivity;
import com.velverel.stubs.GameServers;
import com.velverel.stubs.WeChat;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job through the game's main activity, PluginUtils, the entry activities and the real
 * plug-in and WeChat SDK, beside the stand-ins of WeChat and of the game's servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginWeiXinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServers servers;
    private WeChat weChat;
    private ActivityController<GameActivity> game;
    private InterfacePlugin plugin;
    private JSONObject image;

    @Before
    public void start() throws Exception {
        // The app id comes from resources, so pay orders built by the servers name the same app
        // the SDK registered.
        servers = new GameServers(app.getString(R.string.wei_xin_app_id));
        // WeChat is installed before the activity starts, so the plug-in's registration at
        // onCreate finds it; the first test checks that broadcast.
        weChat = new WeChat(app);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // The same object that both entry activities look up by func 19 when WeChat answers.
        plugin = PluginUtils.getInstance().getPlugin(19);
        // The login server accepts only a clientId matching [1-9][0-9]*, so 7 passes; the
        // changeConfigs test sets 0 to get a rejection.
        plugin.changeConfigs(new JSONObject().put("generateUrl", servers.url("/order"))
                .put("loginUrl", servers.url("/login")).put("clientId", 7));
        // The path is relative to the working directory; per the assertions this picture decodes
        // to 8x6.
        image = new JSONObject().put("image", "src/test/resources/picture.png");
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * The list is static and cleared by each GameActivity.onCreate; waitFor returns silently after
     * ten seconds, so a short list fails the following assertEquals instead of timing out.
     */
    private List<String> results(int count) throws InterruptedException {
        GameActivity.waitFor(() -> GameActivity.results.size() >= count);
        return GameActivity.results;
    }

    // The start and the plug-in's identity

    @Test
    public void startCreatesThePluginAndRegistersTheAppIdWithWeChat() {
        assertTrue(plugin instanceof PluginWeiXin);
        assertEquals("PluginWeiXin", plugin.getPluginInfo());
        // The SDK's registration is the first broadcast sent after start.
        Intent register = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ConstantsAPI.ACTION_HANDLE_APP_REGISTER, register.getAction());
        assertEquals("weixin://registerapp?appid=" + app.getString(R.string.wei_xin_app_id),
                register.getStringExtra("_mmessage_content"));
    }

    @Test
    public void withoutWeChatAShareGivesStatus4AndAToast() throws Exception {
        // With WeChat gone, a second GameActivity makes PluginUtils.start put a new plug-in under
        // 19, so weiXin() reaches that one while the field still holds the first.
        shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
        Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity.weiXin().sendCommand(3, 1, image);
        assertEquals(List.of("result 3 4 null"), results(1));
        assertEquals("微信应用注册失败，请检查配置！", ShadowToast.getTextOfLatestToast());
    }

    // Sharing and WeChat's answers

    @Test
    public void webPageThumbnailComesFromThePictureElseFromTheAsset() throws Exception {
        JSONObject page = new JSONObject().put("url", "https://game.test/s").put("text", "Come");
        // put replaces the "image" key on the same object, so the second command reuses url and
        // text with an unreadable picture.
        plugin.sendCommand(1, 1, page.put("image", "src/test/resources/picture.png"));
        assertEquals("wechat received WXWebpageObject url=https://game.test/s title=Come thumb=8x6", weChat.receive());
        // Each share is answered before the next command, because a pending request makes the next
        // one busy.
        weChat.answer(0);
        plugin.sendCommand(2, 1, page.put("image", "/no/such/picture.png"));
        assertEquals("wechat received WXWebpageObject url=https://game.test/s title=Come thumb=64x64", weChat.receive());
        weChat.answer(0);
        assertEquals(List.of("result 1 0 null", "result 2 0 null"), results(2));
    }

    @Test
    public void imageShareGivesStatus0() throws Exception {
        plugin.sendCommand(1, 1, image);
        // Unlike a web page, an image share carries no thumbnail.
        assertEquals("wechat received WXImageObject image=8x6 thumb=none", weChat.receive());
        weChat.answer(0);
        assertEquals(List.of("result 1 0 null"), results(1));
    }

    @Test
    public void weChatAnswersMapToStatuses() throws Exception {
        // The command number is set to the errCode, so each result line shows which answer
        // produced it: -2 gives status 2, -5 gives 1, and -4 and -3 give 4.
        for (int errCode : new int[] {-2, -5, -4, -3}) {
            plugin.sendCommand(errCode, 1, image);
            weChat.receive();
            weChat.answer(errCode);
        }
        assertEquals(List.of("result -2 2 null", "result -5 1 null", "result -4 4 null", "result -3 4 null"),
                results(4));
    }

    // One request at a time

    @Test
    public void aSecondCommandIsBusyAndLeavesTheFirstAlone() throws Exception {
        plugin.sendCommand(1, 1, image);
        weChat.receive();
        // The login is refused with status 2 at once and sends nothing; the first share still ends
        // with status 0 when answered.
        plugin.sendCommand(2, 4, new JSONObject());
        assertNull(weChat.receive());
        weChat.answer(0);
        assertEquals(List.of("result 2 2 null", "result 1 0 null"), results(2));
    }

    @Test
    public void resumingWithASharePendingGivesStatus2AndFreesTheSlot() throws Exception {
        plugin.sendCommand(1, 1, image);
        weChat.receive();
        // A resume with no answer means the player came back without WeChat replying; the pending
        // share ends with status 2 and the slot frees, so the next share reaches WeChat.
        game.pause().resume();
        plugin.sendCommand(2, 1, image);
        assertNotNull(weChat.receive());
        assertEquals(List.of("result 1 2 null"), results(1));
    }

    // Configure, log in and log out

    @Test
    public void changeConfigsSetsPresentKeysAndKeepsAbsentOnes() throws Exception {
        plugin.changeConfigs(new JSONObject().put("clientId", 0));
        plugin.changeConfigs(new JSONObject().put("generateUrl", servers.url("/order")));
        plugin.sendCommand(1, 4, new JSONObject());
        weChat.receive();
        weChat.answer(0);
        assertEquals(List.of("result 1 4 invalid clientId 0"), results(1));
    }

    @Test
    public void loginExchangesWeChatsCodeForTheOpenIdDespiteAResume() throws Exception {
        plugin.sendCommand(1, 4, new JSONObject());
        assertEquals("wechat received SendAuth scope=snsapi_userinfo", weChat.receive());
        game.pause();
        // The answer comes while paused, and the later resume must not cancel the login it already
        // completed.
        weChat.answer(0);
        game.resume();
        // The openid is "o" plus 27 hex digits, which the login server derives from an MD5 of
        // clientId and code.
        assertTrue(results(1).toString(), results(1).get(0).matches("result 1 0 \\{\"id\":\"o[0-9a-f]{27}\"}"));
    }

    @Test
    public void aCancelledLoginLetsAResumeFreeALaterShare() throws Exception {
        plugin.sendCommand(1, 4, new JSONObject());
        weChat.receive();
        // The cancelled login gives status 2; the check is that it leaves the resume able to end
        // the later share with status 2.
        weChat.answer(-2);
        plugin.sendCommand(2, 1, image);
        weChat.receive();
        game.pause().resume();
        assertEquals(List.of("result 1 2 null", "result 2 2 null"), results(2));
    }

    @Test
    public void anAuthRequestThatCantBeSentLetsAResumeFreeALaterShare() throws Exception {
        // Sent from the game's own thread, the request reaches the SDK after WeChat is gone.
        Thread gameThread = new Thread(() -> plugin.sendCommand(1, 4, new JSONObject()));
        gameThread.start();
        gameThread.join();
        // WeChat is removed after the thread ends but before the looper is spun, so the queued
        // auth request finds no WeChat and ends with status 4.
        shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
        assertEquals(List.of("result 1 4 null"), results(1));
        // Reinstalls the package; the existing weChat object still works, since receive reads the
        // app's started activities.
        new WeChat(app);
        plugin.sendCommand(2, 1, image);
        weChat.receive();
        game.pause().resume();
        assertEquals(List.of("result 1 4 null", "result 2 2 null"), results(2));
    }

    @Test
    public void anUnreachableLoginServerGivesStatus4() throws Exception {
        // With the server down, the GET gives "" and its JSON parse fails, hence the "JSON Error"
        // message.
        servers.stop();
        plugin.sendCommand(1, 4, new JSONObject());
        weChat.receive();
        weChat.answer(0);
        assertEquals(List.of("result 1 4 JSON Error"), results(1));
    }

    @Test
    public void logoutSendsNothingAndALoginGoesAheadAfterIt() throws Exception {
        // Logout answers 0 without contacting WeChat, and the login after it goes ahead, so logout
        // holds no request slot.
        plugin.sendCommand(1, 4, new JSONObject().put("logout", true));
        assertEquals(List.of("result 1 0 null"), results(1));
        assertNull(weChat.receive());
        plugin.sendCommand(2, 4, new JSONObject());
        assertEquals("wechat received SendAuth scope=snsapi_userinfo", weChat.receive());
    }

    // Pay

    private JSONObject order() throws Exception {
        // With clientId and func, the plug-in's post must carry all eight fields that the order
        // server requires.
        return new JSONObject().put("product", "gem100").put("uid", "u1").put("sid", "s1").put("plat", "android")
                .put("ext", "").put("lan", "zh");
    }

    @Test
    public void payTurnsTheOrderIntoWeChatsPayRequest() throws Exception {
        plugin.sendCommand(1, 0, order());
        String[] received = new String[1];
        // The order is fetched over HTTP before WeChat is called, so this polls receive while the
        // looper runs; the array lets the lambda keep the line.
        GameActivity.waitFor(() -> (received[0] = weChat.receive()) != null);
        // prepayid is "wx" plus a dashless UUID (32 hex digits), noncestr is its first 16, and
        // sign is an uppercased MD5.
        assertTrue(received[0], received[0].matches("wechat received PayReq appId=" + app.getString(R.string.wei_xin_app_id)
                + " partnerId=1000000001 prepayId=wx\\w{32} nonceStr=\\w{16} timeStamp=\\d+ package=Sign=WXPay sign=[0-9A-F]{32}"));
        weChat.answer(0);
        assertEquals(List.of("result 1 0 null"), results(1));
    }

    @Test
    public void payParamsLackingAFieldGiveTheJsonFormatError() throws Exception {
        JSONObject params = order();
        // Without "lan", the expected reason is the JSON format error.
        params.remove("lan");
        plugin.sendCommand(1, 0, params);
        assertEquals(List.of("result 1 4 {\"reason\":\"JSON format error\"}"), results(1));
    }

    @Test
    public void anOrderServerThatCantBeReachedGivesTheHttpRequestError() throws Exception {
        // An unreachable order server must give the HTTP request reason, not the format one.
        servers.stop();
        plugin.sendCommand(1, 0, order());
        assertEquals(List.of("result 1 4 {\"reason\":\"Http Request error\"}"), results(1));
    }
}
