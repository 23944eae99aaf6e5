/*
 * Base for dialogs whose subclass supplies the view. onCreate removes the title, sets the view
 * that createView returns, clears the window background, sizes the window width from widthScale,
 * and then calls initViews. widthScale is read only in that one pass, so changing it after the
 * dialog was first created does not resize the window.
 */
package com.syrenex.app.ui.view.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's dialogs: a window without title or frame whose width is the screen width
 * times the width scale. createView and initViews run once, in onCreate (on the first show), so
 * the setters a subclass offers must be called before show().
 *
 * @param <T> the concrete dialog type
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {

    /**
     * Kept for reading the display width in onCreate.
     */
    protected Context context;

    /**
     * Share of the screen width the dialog takes; the whole width unless createView sets it.
     */
    private float widthScale = 1f;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds the content view. Called before the window width is applied, so it may call
     * setWidthScale.
     */
    public abstract View createView();

    /**
     * Fills the views once the content view is set.
     */
    public abstract void initViews();

    public void setWidthScale(float widthScale) {
        this.widthScale = widthScale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this line stays above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createView());
        Window window = getWindow();
        // A transparent window background leaves the content view to draw its own shape, with no
        // frame around it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // For example, widthPixels 1080 and widthScale 0.8 give 864 pixels; the cast drops any
        // fraction.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthScale);
        window.setAttributes(params);
        // Runs last, after the content view is set, so lookups of child views inside it find them.
        initViews();
    }
}
