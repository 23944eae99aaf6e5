/*
 * Holds the options of a video pick as plain public fields with no logic. A field left unset keeps
 * the Java default, 0 or null, which the comments below read as no limit or the default prompts.
 */
package com.syrenex.app.ui.picker.imagepicker.config;

/**
 * Video picker request of the page (natChooseVideo), read from its JSON by field name.
 */
public class PickerOptions {

    /**
     * 1 picks a single video.
     */
    public int mode;

    /**
     * Most videos that may be selected (the previews' "最多只能选择" limit).
     */
    public int minCount;

    public int maxCount;

    /**
     * Longest selectable video in seconds; 0 or less means no limit.
     */
    public int maxVideoDuration;

    /**
     * Largest width or height of a selectable video in px; 0 or less means no limit.
     */
    public int maxVideoDimension;

    /**
     * Largest file of a selectable video in KB; 0 or less means no limit.
     */
    public int maxVideoSizeKb;

    /**
     * 1 returns each cover as Base64, otherwise as a saved file.
     */
    public int base64Mode;

    /**
     * Handed to the video thumbnails as the cover's long side in px, not as a size in KB.
     */
    public int maxSizeKb;

    /**
     * Storage permission prompts; null gives the defaults.
     */
    public PickerStyle primaryStyle;

    /**
     * Camera permission prompts; null gives the defaults.
     */
    public PickerStyle secondaryStyle;
}
