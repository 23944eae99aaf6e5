package com.syrenex.app.ui.picker.imagepicker;

import android.os.Bundle;

import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.util.ActivityUtil;

/**
 * The picker screen that ImagePickerBridge starts for images or videos.
 */
public class PickerActivity extends BaseActivity {

    @Override
    public boolean isImmersiveEnabled() {
        return true;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("issue 6: the picker screen (grid of PickerManager's groups, preview, camera entry)");
    }

    @Override
    public void setupViews() {
        throw new UnsupportedOperationException("issue 6: the picker screen (grid of PickerManager's groups, preview, camera entry)");
    }

    @Override
    public void onExit() {
        ActivityUtil.finishWithAnim(this, 1);
    }
}
