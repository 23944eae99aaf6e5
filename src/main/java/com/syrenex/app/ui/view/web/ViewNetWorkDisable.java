/*
 * Provides an error overlay that sits over a ViewWeb page. markLoadFailed and markNetworkDisabled
 * set two flags, and refreshState reports success or failure to the activity and shows either this
 * overlay or the web view. setWebView has to be called first, because refreshState,
 * showNetworkError and the refresh button all use that web view.
 */
package com.syrenex.app.ui.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xyouxi.cysh.R;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenex.app.ui.base.BaseActivity;

public class ViewNetWorkDisable extends RelativeLayout {
    private boolean networkDisabled;
    private boolean loadFailed;

    private ViewWeb webView;
    private LottieAnimationView errorAnimation;
    private TextView tipsText;
    private Button refreshButton;

    public ViewNetWorkDisable(Context context) {
        super(context);
        initViews(context);
    }

    public ViewNetWorkDisable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ViewNetWorkDisable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_network_disable, this);
        refreshButton = findViewById(R.id.refresh);
        errorAnimation = findViewById(R.id.errorLottie);
        tipsText = findViewById(R.id.tips);
    }

    /**
     * Connects the refresh button, which clears both flags, hides the overlay and reloads the
     * page. The overlay starts hidden.
     */
    public void setWebView(ViewWeb webView) {
        this.webView = webView;
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDisabled = false;
                loadFailed = false;
                setVisibilityIfChanged(View.GONE);
                webView.reloadPage();
            }
        });
        setVisibility(GONE);
    }

    public boolean hasError() {
        return networkDisabled || loadFailed;
    }

    /**
     * Either flag counts as a failure; the activity is told the result for this URL before
     * visibility is switched.
     */
    public void refreshState(BaseActivity activity, String url) {
        if (networkDisabled || loadFailed) {
            activity.onResultCallback(false, url);
            setVisibilityIfChanged(View.VISIBLE);
            webView.setWebVisibility(View.GONE);
        } else {
            activity.onResultCallback(true, url);
            setVisibilityIfChanged(View.GONE);
            webView.setWebVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls setVisibility only when the value actually changes.
     */
    public void setVisibilityIfChanged(int visibility) {
        if (this.getVisibility() != visibility) {
            this.setVisibility(visibility);
        }
    }

    /**
     * The failure flags stay set until the refresh button clears them.
     */
    public void markLoadFailed() {
        loadFailed = true;
    }

    public void markNetworkDisabled() {
        this.networkDisabled = true;
    }

    public void showNetworkError() {
        setVisibilityIfChanged(View.VISIBLE);
        webView.setWebVisibility(View.GONE);
    }
}
