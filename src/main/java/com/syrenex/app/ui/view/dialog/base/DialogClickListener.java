/*
 * One callback object covers every button a dialog can report. The class is concrete, so it can
 * also be passed as it stands to ignore all clicks.
 */
package com.syrenex.app.ui.view.dialog.base;

/**
 * Clicks of the app's dialogs. Every method does nothing, so a caller overrides only the ones its
 * dialog calls: ButtonDialog calls onConfirm (its single button), onLeftClick and onRightClick
 * (first and second of two buttons) and onBack (back, when cancelable); AppUpdateDialog calls
 * onConfirm (the update button) and onClose (the close button).
 */
public class DialogClickListener {

    public void onConfirm() {
    }

    public void onLeftClick() {
    }

    public void onRightClick() {
    }

    public void onBack() {
    }

    public void onClose() {
    }
}
