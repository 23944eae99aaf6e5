/*
 * Links a web page's file input to the system picker. openChooser stores the page's callbacks,
 * turns the accept list into MIME types for an ACTION_GET_CONTENT intent, and starts it under a
 * fixed request code. onActivityResult matches that code, delivers the single returned Uri to
 * whichever callback is set, and then clears it. A second open before the result arrives replaces
 * the callbacks of the first.
 */
package com.syrenex.app.ui.view.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.smtt.sdk.ValueCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's file input: opens the system picker for the input's accept types and hands the picked
 * file back to the page. The host forwards its activity results to onActivityResult.
 */
public class FileChooser {

    /**
     * Tells this picker's result apart from the host's other activity results.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 1348;

    private Activity activity;

    /**
     * The page's callback: one of the two is set per open, as the web view asked.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadFile;

    public FileChooser(Activity activity) {
        this.activity = activity;
    }

    /**
     * acceptType is the input's accept list joined by commas, e.g. "image/*,video/*,"; empty
     * entries are skipped and no entry allows any file.
     */
    public void openChooser(ValueCallback<Uri[]> filePathCallback, ValueCallback<Uri> uploadFile, String acceptType) {
        this.filePathCallback = filePathCallback;
        this.uploadFile = uploadFile;

        List<String> types = new ArrayList<>();
        if (acceptType != null) {
            for (String type : acceptType.split(",")) {
                if (!TextUtils.isEmpty(type.trim())) {
                    types.add(type.trim());
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the picker to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (types.size() == 1) {
            intent.setType(types.get(0));
        } else {
            intent.setType("*/*");
            if (types.size() > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            }
        }
        // createChooser shows a chooser with this title over the apps that can handle the intent.
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_CODE_FILE_CHOOSER);
    }

    /**
     * Gives the page the picked Uri, or null when the picker was cancelled or returned nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            return;
        }
        // A cancelled pick, missing data and a result without a Uri all become null; only the
        // single data Uri is read.
        Uri result = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (filePathCallback != null) {
            // The array callback gets null, not an empty array, when nothing was picked.
            filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            // Cleared after use so each callback is answered once.
            filePathCallback = null;
        }
        if (uploadFile != null) {
            uploadFile.onReceiveValue(result);
            uploadFile = null;
        }
    }
}
