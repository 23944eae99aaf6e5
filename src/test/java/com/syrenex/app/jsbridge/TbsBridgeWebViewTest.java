/*
 * Checks the bridge's three paths on a started MainActivity. A page call to a registered handler
 * gets its reply back under the call's callback id. A call to an unknown name falls to the default
 * handler set with setJsHandler. A native call to the page carries handlerName, data and
 * callbackId, and the reply fed back under that id reaches the Java callback. PageDriver plays the
 * page by reading the last script the bridge evaluated.
 */
package com.syrenex.app.jsbridge;

import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TbsBridgeWebViewTest {

    @Test
    public void pageCallReachesItsHandlerAndTheReplyReachesThePage() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Registered after startup; the reply goes through callback.onResponse, which PageDriver
        // reads as responseData under the id "cb".
        page.bridge.registerHandler("echo", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                callback.onResponse("got " + data);
            }
        });
        page.call("echo", "x");
        // The handler prefixes the data: "got " + "x".
        assertEquals("got x", page.reply());
    }

    @Test
    public void unknownNameReachesTheDefaultHandler() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        final List<String> seen = new ArrayList<>();
        page.bridge.setJsHandler(new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                seen.add(data);
            }
        });
        page.call("noSuchHandler", "d");
        assertEquals("d", seen.get(0));
        // The default handler here never answers, so no message with responseId "cb" goes out.
        assertNull(page.reply());
    }

    @Test
    public void callHandlerReachesThePageAndItsReplyReachesTheCallback() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        final List<String> replies = new ArrayList<>();
        page.bridge.callHandler("wapTest", "{\"a\":1}", new BridgeCallback() {
            @Override
            public void onResponse(String data) {
                replies.add(data);
            }

            @Override
            public void onError(String error) {
            }
        });
        // The callbackId in this message is made by the bridge, and the page has to send it back.
        JSONObject call = page.lastMessage();
        assertEquals("wapTest", call.getString("handlerName"));
        assertEquals("{\"a\":1}", call.getString("data"));
        // No looper idle follows, so the callback must run within handlePageReply.
        page.bridge.handlePageReply(call.getString("callbackId"), "ok");
        assertEquals("ok", replies.get(0));
    }
}
