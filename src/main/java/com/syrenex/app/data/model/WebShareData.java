/*
 * Plain data holder with no behaviour; an unset type reads as 0.
 */
package com.syrenex.app.data.model;

/**
 * The page's natShare / natShareSysQQ data: the share type, the image (http url or data: URI) and
 * the text.
 */
public class WebShareData {
    public int type;
    public String image_url;
    public String content;
}
