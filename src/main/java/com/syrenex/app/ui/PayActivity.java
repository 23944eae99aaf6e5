/*
 * Shows a payment page with a referer header and closes itself when the user comes back after
 * leaving it. onPause records that the screen was left, and the next onResume sets
 * AppConfig.payReturned and exits.
 */
package com.syrenex.app.ui;

import android.os.Bundle;
import android.text.TextUtils;

import cn.xyouxi.cysh.R;

import com.syrenex.app.config.AppConfig;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.web.ViewWeb;
import com.syrenex.app.util.ActivityUtil;

public class PayActivity extends BaseActivity {

    private ViewWeb webView;
    private String url;
    private String referer;
    private int animType;
    /**
     * Stays false through the first onResume; only a pause in between makes the next resume close
     * the screen.
     */
    private boolean wasHidden; // 是否被隐藏过

    @Override
    public void onExit() {
        ActivityUtil.finishWithAnim(this, animType);
    }

    @Override
    public boolean isImmersiveEnabled() {
        // Reads the intent extras that setupViews and onExit use. Returns true only when "url" is
        // non-empty, and animType defaults to 0.
        url = getIntent().getStringExtra("url");
        referer = getIntent().getStringExtra("referer");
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
        webView.loadUrlWithReferer(this, this.url, this.referer);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroyWebView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!wasHidden) {
            wasHidden = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, including the first one after launch.
        AppConfig.payReturned = true;
        // For example: open → resume (kept) → leave for payment → pause sets the flag → return →
        // resume clears it and finishes.
        if (wasHidden) {
            wasHidden = false;
            onExit();
        }
    }

    public void closeActivity() {
        onExit();
    }
}
