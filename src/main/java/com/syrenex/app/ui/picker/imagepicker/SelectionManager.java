/*
 * Holds one shared set of picked images plus the picker configuration for the whole process.
 * Screens reach it through getInstance, which creates it on first use. configure and
 * configureWithCamera each install one parameter set and clear the other. The limit and mode
 * getters read pickerParams first, then cameraParams, then a fixed default. Styles not supplied by
 * either set are built lazily on first request.
 */
package com.syrenex.app.ui.picker.imagepicker;

import com.syrenex.app.ui.picker.imagepicker.config.PickerOptions;
import com.syrenex.app.ui.picker.imagepicker.config.PickerParams;
import com.syrenex.app.ui.picker.imagepicker.config.PickerStyle;

import java.io.File;
import java.util.ArrayList;

public class SelectionManager {
    /**
     * Only reset clears this; the next getInstance then builds a fresh manager.
     */
    private static SelectionManager instance;
    /**
     * No code in this class changes this value, so getMaxSelect always reports 3.
     */
    private int maxSelect = 3;
    /**
     * Order is insertion order, which getIndexLabel turns into the number shown for each item.
     */
    private ArrayList<ImageItem> selected = new ArrayList<>();
    private PickerStyle primaryStyle;
    private PickerStyle secondaryStyle;
    private PickerOptions cameraParams;
    private PickerParams pickerParams;
    private int position;
    private boolean configured;

    private SelectionManager() {
    }

    /**
     * Checks again inside the lock so two threads racing on first use still end up with one
     * instance.
     */
    public static SelectionManager getInstance() {
        if (instance == null) {
            synchronized(SelectionManager.class) {
                if (instance == null) {
                    instance = new SelectionManager();
                }
            }
        }

        return instance;
    }

    /**
     * Equality is decided by ImageItem.equals, so an item already in the list is not added twice.
     */
    public void select(ImageItem item) {
        if (!this.selected.contains(item)) {
            this.selected.add(item);
        }

    }

    public void removeMissing() {
        // Walks from the end so removing an entry never shifts an entry that has not been checked
        // yet.
        int index = this.selected.size() - 1;

        while(index > -1) {
            File file = new File(this.selected.get(index).path);
            if (!file.exists()) {
                this.selected.remove(index);
            }

            --index;
        }

    }

    public PickerStyle getSecondaryStyle() {
        if (this.secondaryStyle == null) {
            this.secondaryStyle = new PickerStyle();
            this.secondaryStyle.initSecondary();
        }

        return this.secondaryStyle;
    }

    public int getMaxSelect() {
        return this.maxSelect;
    }

    /**
     * Returns 0 when neither parameter set is configured.
     */
    public int getMaxCount() {
        if (this.pickerParams != null) {
            return this.pickerParams.maxCount;
        } else {
            return this.cameraParams != null ? this.cameraParams.maxCount : 0;
        }
    }

    public int getPosition() {
        return this.position;
    }

    public int getSelectedCount() {
        return this.selected.size();
    }

    public PickerParams getPickerParams() {
        return this.pickerParams;
    }

    public int getMinSelect() {
        if (this.pickerParams != null) {
            return this.pickerParams.minCount;
        } else {
            // Defaults to 1 when nothing is configured.
            return this.cameraParams != null ? this.cameraParams.minCount : 1;
        }
    }

    public PickerStyle getPrimaryStyle() {
        if (this.primaryStyle == null) {
            this.primaryStyle = new PickerStyle();
            this.primaryStyle.initPrimary();
        }

        return this.primaryStyle;
    }

    public String getIndexLabel(ImageItem item) {
        // 1-based position, for example the first selected item gives "1"; an item not in the list
        // gives "0" because indexOf returns -1.
        return String.valueOf(this.selected.indexOf(item) + 1);
    }

    public ArrayList<ImageItem> getSelectedItems() {
        // Returns the live list, so callers that change it change the selection itself.
        return this.selected;
    }

    public PickerOptions getCameraParams() {
        return this.cameraParams;
    }

    public boolean hasParams() {
        return this.pickerParams != null;
    }

    public boolean isConfigured() {
        return this.configured;
    }

    public boolean isSelected(ImageItem item) {
        return this.selected.contains(item);
    }

    public boolean isSingleMode() {
        if (this.pickerParams != null) {
            // Single mode is mode value 1; with no parameters at all this method returns false.
            return this.pickerParams.mode == 1;
        } else {
            return this.cameraParams != null && this.cameraParams.mode == 1;
        }
    }

    public void removeAt(int index) {
        // An index at or past the end is ignored.
        if (this.selected.size() > index) {
            this.selected.remove(index);
        }

    }

    public void removeItem(ImageItem item) {
        this.selected.remove(item);
    }

    public void reset() {
        // Only the static reference is cleared; code still holding this object keeps its selection
        // and settings.
        instance = null;
    }

    public SelectionManager configure(PickerParams params) {
        // params must be non-null because its fields are read. Both styles are overwritten even if
        // null, in which case the getters later build defaults.
        this.configured = true;
        this.pickerParams = params;
        this.primaryStyle = params.primaryStyle;
        this.secondaryStyle = params.secondaryStyle;
        this.cameraParams = null;
        return this;
    }

    public SelectionManager configureWithCamera(PickerOptions params) {
        this.configured = true;
        this.cameraParams = params;
        this.primaryStyle = params.primaryStyle;
        this.secondaryStyle = params.secondaryStyle;
        this.pickerParams = null;
        return this;
    }
}
