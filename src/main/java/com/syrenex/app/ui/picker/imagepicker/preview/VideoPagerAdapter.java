/*
 * Serves a fixed, caller-supplied list of fragments to a ViewPager by position. The two-argument
 * constructor picks BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page's fragment is
 * resumed.
 */
package com.syrenex.app.ui.picker.imagepicker.preview;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class VideoPagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept as passed in, not copied; getCount and getItem read it directly.
     */
    private List<? extends Fragment> fragments;

    public VideoPagerAdapter(@NonNull FragmentManager fm, List<? extends Fragment> fragments) {
        this(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public VideoPagerAdapter(@NonNull FragmentManager fm, int behavior, List<? extends Fragment> fragments) {
        super(fm, behavior);
        this.fragments = fragments;
    }
}
