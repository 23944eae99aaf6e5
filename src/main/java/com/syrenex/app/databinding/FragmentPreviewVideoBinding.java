/*
 * DataBinderMapperImpl builds this after the root's tag check. mapBindings walks the view tree
 * once, and the constructor casts each slot to its view type. The remaining methods run
 * ViewDataBinding's dirty-flag cycle with nothing to bind.
 */
package com.syrenex.app.databinding;

import android.util.SparseIntArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.xyouxi.cysh.R;

/**
 * Binding of layout fragment_preview_video, written as the data binding compiler writes it: the
 * views are found once by id under the root tagged "layout/fragment_preview_video_0". The layout
 * binds no variables.
 */
public class FragmentPreviewVideoBinding extends ViewDataBinding {

    /**
     * Null, as no bound layouts are included.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Slot numbers of the views with ids in the bindings array; the root takes slot 0, so
        // these run from 1 to 6.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.container, 1);
        sViewsWithIds.put(R.id.surfaceView, 2);
        sViewsWithIds.put(R.id.coverImage, 3);
        sViewsWithIds.put(R.id.videoArea, 4);
        sViewsWithIds.put(R.id.playBtn, 5);
        sViewsWithIds.put(R.id.pauseBtn, 6);
    }

    @NonNull
    public final RelativeLayout container;
    @NonNull
    public final SurfaceView surfaceView;
    @NonNull
    public final ImageView coverImage;
    @NonNull
    public final View videoArea;
    @NonNull
    public final ImageView playBtn;
    @NonNull
    public final ImageView pauseBtn;

    /**
     * All bits are set at first; invalidateAll in the constructor replaces this with 0x1.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public FragmentPreviewVideoBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 slots: the root plus six views, matching the largest index, 6, above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private FragmentPreviewVideoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.container = (RelativeLayout) bindings[1];
        this.surfaceView = (SurfaceView) bindings[2];
        this.coverImage = (ImageView) bindings[3];
        // videoArea is kept as a plain View, so the cast accepts any view type with that id.
        this.videoArea = (View) bindings[4];
        this.playBtn = (ImageView) bindings[5];
        this.pauseBtn = (ImageView) bindings[6];
        ((View) bindings[0]).setTag(null);
        // Saves this binding on the root view, so it can be looked up from the view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only bit 0x1 is used, since the layout has nothing else that can become dirty.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true until executeBindings resets the flags to 0.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables, so none is ever set.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Nothing is bound by expression; this only clears the dirty flags.
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
