/*
 * Inflates the subclass's layout when getLayoutId is positive, otherwise falls back to the default
 * view. Once the host activity is created, it runs initData and then initViews, in that order.
 */
package com.syrenex.app.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements ViewLifecycle {
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData(savedInstanceState);
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // getLayoutId is called twice, so it must return the same value each time. Passing false
        // for attachToRoot leaves attaching the view to the fragment system.
        if (getLayoutId() > 0) {

            return inflater.inflate(getLayoutId(), container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
