/*
 * Robolectric tests for the pay bridge calls natAliPayH5, natWechatPayH5 and natWxH5Pay, run on a
 * started MainActivity whose PageDriver plays the page side. Each test makes a page call, then
 * drives the pay helper's own web view by asking the client installed on that view whether to
 * override a url. It then reads what followed: urls loaded into that view, activities started, and
 * the reply the page got. Some replies come from another thread, and some only after the activity
 * goes through a stop and restart. So tests either wait with Fixtures.await or cycle the lifecycle
 * before reading page.reply().
 */
package com.syrenex.app.ui.view.web;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayWebHelperTest {

    /**
     * Pay data carrying both fields the pay calls read; missingPayFieldsShowTheDataErrorToast
     * shows that leaving out payUrl or referer brings the data error toast instead.
     */
    private static final String PAY = "{\"payUrl\":\"https://pay.example/order\",\"referer\":\"https://shop.example\"}";

    private PageDriver<MainActivity> page;

    @Before
    public void setUp() {
        // Each test gets a fresh activity, so the pay view and any reply from an earlier test
        // cannot carry over.
        page = PageDriver.startMain();
    }

    /** The pay helper's own web view, which ViewWeb holds as its first child. */
    private WebView payView() {
        // page.bridge sits inside ViewWeb, and the pay helper keeps a separate TbsBridgeWebView at
        // child index 0. Its inner view is cast to the platform WebView so Robolectric's
        // ShadowWebView can report its loads and its client.
        ViewWeb viewWeb = (ViewWeb) page.bridge.getParent();
        return (WebView) ((TbsBridgeWebView) viewWeb.getChildAt(0)).getView();
    }

    /** The pay page navigates: its web view asks the client whether to load the url. */
    private boolean navigate(String url) {
        // Calls the client the helper installed on the pay view, as the web view would on
        // navigation; true means the helper took the url itself instead of letting the view load
        // it.
        return shadowOf(payView()).getWebViewClient().shouldOverrideUrlLoading(payView(), url);
    }

    @Test
    public void aliPayUrlTheSdkInterceptsRepliesItsResultCode() throws Exception {
        page.call("natAliPayH5", PAY);
        assertEquals("https://pay.example/order", shadowOf(payView()).getLastLoadedUrl());
        // The pay view is set to refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, payView().getSettings().getMixedContentMode());
        // A gateway url of this form is handed to the Alipay SDK rather than loaded, so the
        // override answers true.
        assertTrue(navigate("https://mclient.alipay.com/home/exterfaceAssign.htm?_input_charset=utf-8&subject=x"
                + "&out_trade_no=1&total_fee=0.01&service=alipay.wap.create.direct.pay.by.user&partner=2088"
                + "&return_url=https%3A%2F%2Fshop.example%2Fback&sign=abc&sign_type=MD5"));
        // The SDK answers on its own thread, so the reply is polled for rather than read at once.
        Fixtures.await(() -> page.reply() != null);
        JSONObject reply = new JSONObject(page.reply());
        // 4000, the SDK's "order failed": no pay service is reachable here.
        assertEquals(4000, reply.getInt("result"));
        // No return url comes back with the failed order, and the reply carries it as an empty
        // string.
        assertEquals("", reply.getString("returnUrl"));
    }

    @Test
    public void otherSchemesStartTheirAppAndBlankThePayView() {
        page.call("natAliPayH5", PAY);
        // A non-http scheme starts an activity for it, and the pay view is then loaded with an
        // empty url so the pay page no longer shows.
        assertTrue(navigate("alipays://platformapi/startapp?appId=20000067"));
        assertEquals("alipays", shadowOf(page.activity).getNextStartedActivity().getScheme());
        assertEquals("", shadowOf(payView()).getLastLoadedUrl());

        assertTrue(navigate("intent://pay#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end"));
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("alipays", started.getScheme());
        assertEquals("com.eg.android.AlipayGphone", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A selector given with SEL is dropped, so the started intent has none.
        assertTrue(navigate("intent://pay#Intent;scheme=alipays;SEL;action=android.intent.action.VIEW;package=com.eg.android.AlipayGphone;end"));
        assertNull(shadowOf(page.activity).getNextStartedActivity().getSelector());
    }

    @Test
    public void weChatPayLoadsWithRefererAndRepliesWhenTheAppComesBackFromWeChat() throws Exception {
        Fixtures.install("com.tencent.mm");
        page.call("natWechatPayH5", PAY);
        assertEquals("https://pay.example/order", shadowOf(payView()).getLastLoadedUrl());
        // The referer from the pay data is sent as the Referer header of the first load.
        assertEquals("https://shop.example", shadowOf(payView()).getLastAdditionalHttpHeaders().get("Referer"));
        // A lifecycle round trip before any pay app was started must not reply.
        page.controller.pause().stop().restart().start().resume();
        assertNull(page.reply());

        assertTrue(navigate("weixin://wap/pay?prepayid=1"));
        // After the weixin url starts its app, coming back through restart and resume replies
        // result 1.
        assertEquals("weixin", shadowOf(page.activity).getNextStartedActivity().getScheme());
        page.controller.pause().stop().restart().start().resume();
        assertEquals("{\"result\":1}", page.reply());

        // a second payment whose app is missing is not reported as paid
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Sent straight through the bridge with its own callback id cb2, so a reply to it could be
        // told apart from the first one.
        page.bridge.handlePageCall("natWechatPayH5", PAY, "cb2");
        assertTrue(navigate("weixin://wap/pay?prepayid=2"));
        page.controller.pause().stop().restart().start().resume();
        // The last message still answers cb, the first payment, so nothing was sent for cb2 after
        // its failed start.
        assertEquals("cb", page.lastMessage().getString("responseId"));
    }

    @Test
    public void weChatMissingRepliesZero() throws Exception {
        // Without the com.tencent.mm package installed, both calls reply result 0 at once and
        // start nothing; natWxH5Pay reads its pay address from url rather than payUrl.
        page.call("natWechatPayH5", PAY);
        assertEquals("{\"result\":0}", page.reply());
        page.call("natWxH5Pay", "{\"url\":\"https://pay.example/order\",\"referer\":\"https://shop.example\"}");
        assertEquals("{\"result\":0}", page.reply());
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void missingPayFieldsShowTheDataErrorToast() throws Exception {
        Fixtures.install("com.tencent.mm");
        page.call("natAliPayH5", "{}");
        page.call("natWechatPayH5", "{\"payUrl\":\"https://pay.example/order\"}");
        page.call("natWxH5Pay", "{\"referer\":\"https://shop.example\"}");
        // Each of the three calls lacks a field it needs (payUrl, referer, url in turn), so each
        // shows one toast and none of them replies.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("交互数据错误", ShadowToast.getTextOfLatestToast());
        assertNull(page.reply());
    }
}
