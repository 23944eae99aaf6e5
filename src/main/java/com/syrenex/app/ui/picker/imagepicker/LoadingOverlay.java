/*
 * Shows a full-screen loading layer with a spinning image and a message over a BaseActivity's
 * content, and builds that layer only on the first show. show decides whether touches reach the
 * views beneath it and starts the spin once. hide clears those flags, stops the spin and makes the
 * layer invisible. The view stays attached to the activity, so the next show reuses it.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xyouxi.cysh.R;

import com.syrenex.app.ui.base.BaseActivity;

public class LoadingOverlay {

    private BaseActivity activity;
    private ImageView animImage;
    private RotateAnimation spinAnimation;
    private RelativeLayout loadingLayout;
    private TextView messageView;
    private boolean animating;
    private boolean inflated;
    private boolean blockTouch;

    public LoadingOverlay(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs once, guarded by inflated. MATCH_PARENT in both directions makes the layer cover the
     * whole content area. The rotation is loaded here so show can start it later.
     */
    private void inflateView() {
            View view = View.inflate(activity, R.layout.view_picker_loading, null);
            animImage = view.findViewById(R.id.webAnim);
            loadingLayout = view.findViewById(R.id.webCallRL);
            messageView = view.findViewById(R.id.msg);
            loadingLayout.setOnTouchListener((v, ev) -> consumeTouch(v, ev));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            activity.addContentView(view, layoutParams);
            inflated = true;
            spinAnimation = ((RotateAnimation) AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.web_js_call_circle));
    }

    /**
     * Returning true consumes the event, so views beneath get nothing; false lets it pass through.
     * It follows the blockTouch value set by the latest show, and hide resets it to false.
     */
    private boolean consumeTouch(View view, MotionEvent motionEvent) {

        if (blockTouch) {//消耗掉触摸事件，使得下面的View无法获得触摸事件
            return true;
        } else {//不消耗触摸事件，使得下面的View能够接受触摸事件
            return false;
        }
    }

    private boolean dismissable;

    public void show(String msg, boolean blockTouch, boolean dismissable) {
        if (!inflated) {
            inflateView();
        }
        this.blockTouch = blockTouch;
        this.dismissable = dismissable;
        loadingLayout.setVisibility(View.VISIBLE);
        // A null or empty message falls back to the default loading text, which is how setState
        // gets its text.
        if (TextUtils.isEmpty(msg)) {
            msg = "数据加载中...";
        }
        messageView.setText(msg);
        // The animating flag keeps repeated show calls from restarting a spin that is already
        // running.
        if (!animating) {
            animating = true;
            animImage.startAnimation(spinAnimation);
        }
    }

    /**
     * Shows the overlay with the default text, as show(null, blockTouch, dismissable) does.
     */
    public void setState(boolean blockTouch, boolean dismissable) {
        show(null, blockTouch, dismissable);
    }

    /**
     * True between a show and the next hide.
     */
    public boolean isShowing() {
        return loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The null checks let this run before any show, when inflateView has not yet created the
     * views. The layer is made INVISIBLE rather than removed.
     */
    public void hide() {
        blockTouch = false;
        dismissable = false;
        if (animating) {
            animating = false;
            if (animImage != null) {
                animImage.clearAnimation();
            }
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
    }
}
