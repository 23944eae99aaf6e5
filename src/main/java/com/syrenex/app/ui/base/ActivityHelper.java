/*
 * Hooks BaseActivity calls: the immersive check, state restore and view setup during onCreate, and
 * onExit when the app exits.
 */
package com.syrenex.app.ui.base;

import android.os.Bundle;

public interface ActivityHelper {
    /**
     * 是否需要沉浸式状态栏。
     * true表示需要沉浸式状态栏，false表示无需沉浸式状态栏。
     */
    boolean isImmersiveEnabled();

    /**
     * 还原界面
     */
    void restoreState(Bundle savedInstanceState);

    /**
     * 初始化界面
     */
    void setupViews();

    /**
     * 应用退出
     */
    void onExit();
}
