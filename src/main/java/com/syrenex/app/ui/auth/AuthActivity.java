/*
 * Takes a login-authorization result passed as a JSON string in the launching intent's "data"
 * extra and hands its status, authInfo and errMsg to the LoginAuthHelper singleton. It then
 * finishes at once and never sets a content view.
 */
package com.syrenex.app.ui.auth;

import lib.core.common.log.Logger;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.syrenex.app.ui.view.web.LoginAuthHelper;

import org.json.JSONObject;

public class AuthActivity extends Activity {

    /**
     * 用于返回reqLoginAuth的结果
     */
    private void reportAuthResult() {
        String loginResult = getIntent().getStringExtra("data");
        Logger.log("reqLoginAuth callback from app data :" + loginResult);
        try {
            // A missing or malformed extra makes the JSONObject constructor throw. The exception
            // is only printed, finishAuth is skipped, and the activity still finishes below.
            JSONObject object = new JSONObject(loginResult);
            int status = object.optInt("status");
            String authInfo = object.optString("authInfo");
            String errMsg = object.optString("errMsg");
            LoginAuthHelper.getInstance().finishAuth(status, authInfo, errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportAuthResult();
    }
}
