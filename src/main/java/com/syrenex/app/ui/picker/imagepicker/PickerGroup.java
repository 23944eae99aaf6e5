/*
 * Holds a named list of media items. PickerManager puts the same ImageItem objects both in the
 * all-items group and in their own folder's group.
 */
package com.syrenex.app.ui.picker.imagepicker;

import java.util.ArrayList;

/**
 * A folder of media, as the picker lists them.
 */
public class PickerGroup {

    public String name;

    public ArrayList<ImageItem> items = new ArrayList<>();
}
