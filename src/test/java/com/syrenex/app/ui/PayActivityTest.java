/*
 * Drives the page's natWxH5Pay call through MainActivity, builds the PayActivity that the main
 * screen starts from the captured intent, and follows both screens through a full switch and
 * return. The pay screen is expected to load the given url with the referer as its Referer header
 * and to finish once it is stopped and restarted. The resumed main page is then expected to load
 * res_url joined to UrlConfig.baseUrl.
 */
package com.syrenex.app.ui;

import android.content.Intent;
import android.webkit.WebView;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.UrlConfig;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.jsbridge.TbsBridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.xyouxi.cysh.R;
import lib.common.core.util.UrlUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    @Test
    public void wxH5PayOpensPayPageThatClosesOnReturnThenTheMainPageLoadsResUrl() throws Exception {
        Fixtures.install("com.tencent.mm");
        // payReturned is a static flag that earlier tests may have set, so it is reset here and
        // checked again at the end.
        AppConfig.payReturned = false;
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natWxH5Pay", "{\"url\":\"https://wx.tenpay.com/pay\",\"referer\":\"https://shop.example\",\"res_url\":\"/pay/back\"}");
        assertEquals("{\"result\":1}", page.reply());
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());

        // Main is paused before the pay screen is set up and stopped after it, which is the order
        // the platform uses when one activity replaces another.
        page.controller.pause();
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, intent).setup();
        page.controller.stop();
        WebView payView = (WebView) ((TbsBridgeWebView) pay.get().findViewById(R.id.webView)).getView();
        assertEquals("https://wx.tenpay.com/pay", shadowOf(payView).getLastLoadedUrl());
        assertEquals("https://shop.example", shadowOf(payView).getLastAdditionalHttpHeaders().get("Referer"));
        assertFalse(pay.get().isFinishing());

        // Leaving the pay screen and coming back to it is what makes it finish; right after setup
        // it was still open.
        pay.pause().stop().restart().start().resume();
        assertTrue(pay.get().isFinishing());
        page.controller.restart().start().resume();
        assertEquals(UrlUtils.buildUrl(UrlConfig.baseUrl, "/pay/back"), page.loadedUrl());
        assertFalse(AppConfig.payReturned);
    }
}
