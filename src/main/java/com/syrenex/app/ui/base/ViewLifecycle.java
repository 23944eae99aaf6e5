package com.syrenex.app.ui.base;

import android.os.Bundle;

/*
 * View initialization contract.
 */
public interface ViewLifecycle {

    /**
     * Returns the layout resource identifier that will be inflated by
     * {@link #onCreateView}. If you return >0 from this function, the layout
     * is inflated for you; otherwise the default view creation is used.
     *
     * @return The res id of the UI components or 0.
     */
    int getLayoutId();

    /**
     * This function is called after {@link #initData} once the activity has been created.
     */
    void initViews();

    /**
     * This function is called once the activity has been created, before {@link #initViews}.
     *
     * @param savedInstanceState The bundle object containing the view's
     *                           previously saved state.
     */
    void initData(Bundle savedInstanceState);
}
