/*
 * Entry activity that either hands off to a main screen or, below Android 10, blocks with an
 * exit-only dialog. onCreate finishes at once when the activity is not the task root, so a
 * repeated launch does not stack another entry screen. On Android 10 and up it starts
 * MainActivityH when the orientation config is "2" and MainActivity otherwise, then finishes
 * itself. Below that, onCreate stops early and onResume shows a non-cancelable dialog whose single
 * button finishes the activity.
 */
package com.syrenex.app.ui;

import sdk.core.base.config.ConfigReader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.xyouxi.cysh.R;

import com.fc.tjlib.base.ScreenAdapter;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;
import com.syrenex.app.ui.view.dialog.ButtonDialog;

public class LanucherActivity extends Activity {

    ButtonDialog versionDialog;

    private void launchMain() {
        String orientation = ConfigReader.getValue("XYOUXI_Orientation");
        // TextUtils.equals is null-safe, so a missing orientation value falls through to the
        // MainActivity branch.
        if(TextUtils.equals("2",orientation)){
            startActivity(new Intent(this, MainActivityH.class));
        }else{
            startActivity(new Intent(this, MainActivity.class));
        }
        overridePendingTransition(R.anim.activity_zoom_in, 0);
        finish();
    }

    @Override
    public Resources getResources() {
        return ScreenAdapter.adaptWidth(super.getResources(), 375);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // 低版本系统在 onResume 中提示并退出
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        launchMain();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            // onResume runs again on each return to the foreground; this check keeps a second
            // dialog from being stacked over one still showing.
            if(versionDialog!=null&&versionDialog.isShowing()){
                return;
            }

            versionDialog = new ButtonDialog(this);
            versionDialog.setButtonMode(1);
            versionDialog.setListener(new DialogClickListener() {
                @Override
                public void onConfirm() {
                    versionDialog.cancel();
                    finish();
                }
            });
            versionDialog.setTitle("温馨提示");
            versionDialog.setMessage("当前手机系统版本过低，无法正常运行游戏。请尝试升级手机系统至最新版后再打开游戏");
            versionDialog.setMessageGravity("left");
            versionDialog.setSingleButtonText("退出游戏");
            versionDialog.setCancelable(false);
            versionDialog.setCanceledOnTouchOutside(false);
            versionDialog.show();

        }
    }
}
