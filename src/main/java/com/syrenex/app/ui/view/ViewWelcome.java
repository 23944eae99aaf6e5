/*
 * Full-screen cover: init builds the image child and makes the layout clickable, start fades the
 * image in, and hide stops that fade and takes the cover out of layout. start and hide use
 * artView, which only init creates.
 */
package com.syrenex.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.xyouxi.cysh.R;

/**
 * Welcome screen laid over the page while it loads: the welcome art fills the view, which takes
 * every touch so nothing reaches the page below. It stays until hide().
 */
public class ViewWelcome extends RelativeLayout {

    private ImageView artView;

    public ViewWelcome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the art and makes the view catch touches. Call once, before start().
     */
    public void init() {
        artView = new ImageView(getContext());
        artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artView.setImageResource(R.drawable.welcome_bg);
        addView(artView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A clickable layout consumes the taps that land on it, so the views underneath get none.
        setClickable(true);
        setVisibility(View.VISIBLE);
    }

    /**
     * Fades the art in.
     */
    public void start() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        // Half a second, from fully transparent to opaque.
        fadeIn.setDuration(500);
        artView.startAnimation(fadeIn);
    }

    /**
     * Removes the welcome from the screen; getVisibility() is GONE afterwards.
     */
    public void hide() {
        // Clearing first stops a fade still running when the cover is hidden.
        artView.clearAnimation();
        setVisibility(View.GONE);
    }
}
