package com.syrenex.app.ui.picker.imagepicker;

import java.util.ArrayList;

/**
 * Process-wide holder of the media groups the picker reads; the first group of each list holds
 * all items.
 */
public class PickerManager {

    private static PickerManager instance;

    private final ArrayList<PickerGroup> imageGroups = new ArrayList<>();
    private final ArrayList<PickerGroup> videoGroups = new ArrayList<>();

    private PickerManager() {
    }

    public static synchronized PickerManager getInstance() {
        if (instance == null) {
            instance = new PickerManager();
        }
        return instance;
    }

    public ArrayList<PickerGroup> getImageGroups() {
        return imageGroups;
    }

    public ArrayList<PickerGroup> getVideoGroups() {
        return videoGroups;
    }
}
