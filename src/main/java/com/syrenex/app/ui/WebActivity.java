/*
 * Shows a web page given by the "url" extra and closes with the "animType" animation. Back goes to
 * the page, or closes the screen when there is no network, and activity results are passed to the
 * web view.
 */
package com.syrenex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.xyouxi.cysh.R;

import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.web.ViewWeb;
import com.syrenex.app.util.ActivityUtil;

public class WebActivity extends BaseActivity {

    private ViewWeb webView;
    private String url;
    private int animType;

    @Override
    public void onExit() {
        ActivityUtil.finishWithAnim(this, animType);
    }

    @Override
    public boolean isImmersiveEnabled() {
        // Returns true only for a non-empty url and keeps it with animType for setupViews and
        // onExit.
        url = getIntent().getStringExtra("url");
        animType = getIntent().getIntExtra("animType", 0);
        return !TextUtils.isEmpty(this.url);
    }

    @Override
    public void restoreState(Bundle bundle) {
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.viewweb);
    }

    @Override
    public void setupViews() {
        webView.loadUrl(this, this.url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The screen closes only when a web view exists and reports no network. A null web view
        // falls to the else branch, which sends the back message to the page.
        if (webView != null && !webView.hasNetwork()) {
            closeActivity();
        } else {
            // A back press is dropped while isLoading is true.
            if (!isLoading()) {
                sendToWeb("wapClickBack", null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroyWebView();
        }
    }

    public void closeActivity() {
        onExit();
    }


}
