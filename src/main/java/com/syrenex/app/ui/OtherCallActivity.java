/*
 * Forwards a launch to one of the main activities and closes itself. It picks MainActivityH when
 * the "XYOUXI_Orientation" config value is "2" and MainActivity otherwise.
 */
package com.syrenex.app.ui;

import sdk.core.base.config.ConfigReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class OtherCallActivity extends Activity {

    private void launchTargetActivity() {
        // 启动活动
        Intent intent;
        String orientation = ConfigReader.getValue("XYOUXI_Orientation");
        // TextUtils.equals returns false for a null value, so a missing config opens MainActivity.
        if (TextUtils.equals("2", orientation)) {
            intent = new Intent(this, MainActivityH.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // SINGLE_TOP reuses the target when it is already on top instead of stacking a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchTargetActivity();
    }
}
