/*
 * Supplies the title, message and two button labels of each permission dialog. The texts either
 * come from the page or are the built-in ones set by initPrimary or initSecondary.
 */
package com.syrenex.app.ui.picker.imagepicker.config;

/**
 * Texts of the picker's permission dialogs: the rationale shown after a denial, and the settings
 * prompt shown after a denial with "never ask again". The primary style is for storage, the
 * secondary one for the camera.
 */
public class PickerStyle {

    public Prompt rationale;

    public Prompt settings;

    /**
     * Storage permission texts.
     */
    public void initPrimary() {
        // Both prompts are replaced together, so any texts the page sent for this style are
        // discarded.
        rationale = new Prompt("需要存储权限", "选择图片或视频需要您授予手机存储权限", "取消", "授权");
        // This uses the same title as the rationale. The message adds the hint to open settings,
        // and the second button reads "前往设置".
        settings = new Prompt("需要存储权限", "选择图片或视频需要您授予手机存储权限，请前往设置开启", "取消", "前往设置");
    }

    /**
     * Camera permission texts.
     */
    public void initSecondary() {
        rationale = new Prompt("需要相机权限", "拍照或录像需要您授予相机权限", "取消", "授权");
        settings = new Prompt("需要相机权限", "拍照或录像需要您授予相机权限，请前往设置开启", "取消", "前往设置");
    }

    /**
     * One dialog: title, content, and the texts of its first and second button.
     */
    public static class Prompt {
        public String title;
        public String content;
        public String firstButton;
        public String secondButton;

        /**
         * The no-argument constructor leaves all four texts null, for a reader that fills the
         * fields by name.
         */
        public Prompt() {
        }

        public Prompt(String title, String content, String firstButton, String secondButton) {
            this.title = title;
            this.content = content;
            this.firstButton = firstButton;
            this.secondButton = secondButton;
        }
    }
}
