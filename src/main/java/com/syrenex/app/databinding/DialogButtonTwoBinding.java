/*
 * DataBinderMapperImpl builds this once the root's tag matches. The constructor maps the views
 * into an array and keeps them as final fields. The dirty-flag methods only keep ViewDataBinding's
 * rebind cycle going, since there is nothing to bind.
 */
package com.syrenex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.xyouxi.cysh.R;

/**
 * Binding of layout dialog_btn_two, written as the data binding compiler writes it: the views are
 * found once by id under the root tagged "layout/dialog_btn_two_0". The layout binds no variables.
 */
public class DialogButtonTwoBinding extends ViewDataBinding {

    /**
     * Null because the layout includes no other bound layouts.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps each view id to its slot in the array that mapBindings returns; slot 0 is the root,
        // so these slots run from 1 to 7.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.titleView, 1);
        sViewsWithIds.put(R.id.messageView, 2);
        sViewsWithIds.put(R.id.dividerLine, 3);
        sViewsWithIds.put(R.id.buttonLayout, 4);
        sViewsWithIds.put(R.id.firstButton, 5);
        sViewsWithIds.put(R.id.secondButton, 6);
        sViewsWithIds.put(R.id.singleButton, 7);
    }

    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView messageView;
    @NonNull
    public final View dividerLine;
    @NonNull
    public final LinearLayout buttonLayout;
    @NonNull
    public final TextView firstButton;
    @NonNull
    public final TextView secondButton;
    @NonNull
    public final TextView singleButton;

    /**
     * Starts with every bit set; the constructor's invalidateAll brings it down to 0x1 before any
     * rebind.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public DialogButtonTwoBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 8 is the array size: the root in slot 0 plus the seven views with ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private DialogButtonTwoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observed fields this binding listens to.
        super(bindingComponent, root, 0);
        this.titleView = (TextView) bindings[1];
        this.messageView = (TextView) bindings[2];
        this.dividerLine = (View) bindings[3];
        this.buttonLayout = (LinearLayout) bindings[4];
        this.firstButton = (TextView) bindings[5];
        this.secondButton = (TextView) bindings[6];
        this.singleButton = (TextView) bindings[7];
        ((View) bindings[0]).setTag(null);
        // Stores this binding on the root, so it can be fetched again from the view.
        setRootTag(root);
        // Marks the binding dirty and asks for a rebind, which here only clears the flags in
        // executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True from construction until executeBindings has run after the last invalidateAll.
        synchronized (this) {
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
