/*
 * Holds the options of an image pick as plain public fields with no logic. An unset field keeps 0
 * or null, which means no limit for the size fields and the default prompts for the styles.
 */
package com.syrenex.app.ui.picker.imagepicker.config;

/**
 * Image picker request of the page (natChoosePic), read from its JSON by field name.
 */
public class PickerParams {

    /**
     * 1 picks a single image.
     */
    public int mode;

    /**
     * Most images that may be selected (the previews' "最多只能选择" limit).
     */
    public int minCount;

    public int maxCount;

    /**
     * Largest width or height of a selectable image in px; 0 or less means no limit.
     */
    public int maxImageDimension;

    /**
     * Largest file of a selectable image in KB; 0 or less means no limit.
     */
    public int maxImageSizeKb;

    /**
     * 1 returns each thumbnail as Base64, otherwise as a saved file.
     */
    public int base64Mode;

    /**
     * Longest edge of a thumbnail in px.
     */
    public int maxEdge;

    /**
     * Storage permission prompts; null gives the defaults.
     */
    public PickerStyle primaryStyle;

    /**
     * Camera permission prompts; null gives the defaults.
     */
    public PickerStyle secondaryStyle;
}
