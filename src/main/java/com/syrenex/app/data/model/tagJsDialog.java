/*
 * Plain data holder; nested objects that are not filled stay null.
 */
package com.syrenex.app.data.model;

/**
 * The page's natShowDialog data. type 1: one button (btn_one), type 2: two buttons (btn_left,
 * btn_right), type 5: the no-network view. back_enable 1 lets back close the dialog.
 */
public class tagJsDialog {
    public int type;
    /**
     * Any value but 1, the default 0 included, leaves back unable to close the dialog.
     */
    public int back_enable;
    public TextStyle style_title;
    public TextStyle style_content;
    public Button btn_one;
    public Button btn_left;
    public Button btn_right;

    /**
     * A title or content text; gravity -1 is left, anything else centre.
     */
    public static class TextStyle {
        public String text;
        public boolean is_html;
        /**
         * An unset gravity is 0, which counts as centre.
         */
        public int gravity;
    }

    /**
     * A button text; text_color is a colour string such as "#FF0000", or empty for the default.
     */
    public static class Button {
        public String text;
        public String text_color;
    }
}
