/*
 * Connects JavaScript bridge calls to the native media picker and to video compression.
 * openImagePicker and openVideoPicker parse the JSON arguments, configure the shared
 * SelectionManager singleton and start PickerActivity. When the host forwards the result,
 * onActivityResult reads the selection back from that singleton and builds image or video
 * thumbnails, depending on how the singleton was configured. It then answers the stored jsCallback
 * and resets the singleton. compressVideo answers its own callback with JSON status messages.
 * pickerPending is raised whenever a picker opens and is cleared by consumePending.
 */
package com.syrenex.app.ui.picker.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.syrenex.app.jsbridge.BridgeCallback;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.picker.imagepicker.config.PickerOptions;
import com.syrenex.app.ui.picker.imagepicker.config.PickerParams;
import com.syrenex.app.ui.view.web.PendingResultChecker;
import com.syrenex.app.util.ActivityUtil;

import org.json.JSONObject;

import base.common.core.json.JsonUtil;
import lib.core.common.log.Logger;

public class ImagePickerBridge implements PendingResultChecker {

    /**
     * Request code for PickerActivity. onActivityResult ignores every other code.
     */
    private final int requestCode = 543;

    private BaseActivity activity;

    private BridgeCallback jsCallback;

    /**
     * Raised by each picker launch and cleared by the first consumePending call after it.
     */
    private boolean pickerPending;
    private VideoCompressor compressor;

    public ImagePickerBridge(BaseActivity activity) {
        this.activity = activity;
    }


    /**
     * Returns true at most once per picker launch, so a later check after the first one sees
     * nothing pending.
     */
    @Override
    public boolean consumePending() {
        if (this.pickerPending) {
            this.pickerPending = false;
            return true;
        }
        return false;
    }

    /**
     * Clears the stored JS callback, so a picker result that arrives later produces no reply, and
     * stops the most recent compressor if one was started.
     */
    public void cancel(String filePath) {
        this.jsCallback = null;
        if (compressor != null){
            compressor.cancel();
        }
    }

    public void openImagePicker(JSONObject args, BridgeCallback callback) {
        this.pickerPending = true;
        this.jsCallback = callback;
        // The image picker sets its parameters through configure, while openVideoPicker uses
        // configureWithCamera. onActivityResult later tells the two apart with hasParams.
        PickerParams pickerParams = JsonUtil.fromJson(args, PickerParams.class);
        SelectionManager.getInstance().configure(pickerParams);
        ActivityUtil.startForResult(activity, PickerActivity.class, requestCode, 1, null);
    }

    public void openVideoPicker(JSONObject args, final BridgeCallback callback) {
        this.pickerPending = true;
        this.jsCallback = callback;
        PickerOptions cameraParams = JsonUtil.fromJson(args, PickerOptions.class);
        SelectionManager.getInstance().configureWithCamera(cameraParams);
        ActivityUtil.startForResult(activity, PickerActivity.class, requestCode, 1, null);
    }

    public void compressVideo(JSONObject args, final BridgeCallback callback){
        // Only the newest compressor is kept in the field for cancel. Reply status codes are 0 for
        // an error with errorMsg, 1 for success with compressPath, and 2 for progress.
        this.jsCallback = callback;
        String filePath = args.optString("filePath", "");
        // Missing keys default to an empty path and zero limits.
        int compressLength = args.optInt("compressLength", 0);
        int compressKb = args.optInt("compressKb", 0);
        compressor = new VideoCompressor(false, compressLength, compressKb);
        // Replies go to the callback captured by this call, not to the jsCallback field, so
        // clearing that field in cancel does not stop them.
        compressor.startCompress(filePath, new VideoCompressor.CompressCallback() {
            @Override
            public void onError(String errorMsg) {
                if (callback != null){
                    try {
                        JSONObject out = new JSONObject();
                        out.put("status", 0);
                        out.put("errorMsg", errorMsg);
                        callback.onResponse(out.toString());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null){
                    try {
                        JSONObject out = new JSONObject();
                        out.put("status", 2);
                        out.put("progress", progress);
                        callback.onResponse(out.toString());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(String path) {
                if (callback != null){
                    try {
                        JSONObject out = new JSONObject();
                        out.put("status", 1);
                        out.put("compressPath", path);
                        callback.onResponse(out.toString());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            Logger.log("pic  111");
            if (resultCode == Activity.RESULT_OK) {
                // If RESULT_OK arrives with nothing selected, no reply is sent and the selection
                // state is not reset.
                if (SelectionManager.getInstance().getSelectedCount() > 0) {
                    Logger.log("pic  222");
                    // hasParams separates an image session from a video session, because the two
                    // open calls configure the singleton through different methods.
                    if (SelectionManager.getInstance().hasParams()) {
                        // A base64Mode of 1 becomes a true flag for ThumbnailBuilder. maxEdge and
                        // the selection limit are passed along with it.
                        new ThumbnailBuilder(SelectionManager.getInstance().getPickerParams().base64Mode == 1,
                                SelectionManager.getInstance().getPickerParams().maxEdge,
                                SelectionManager.getInstance().getMaxCount())
                                .generateThumbnails(SelectionManager.getInstance().getSelectedItems(),
                                        new ThumbnailBuilder.ThumbnailCallback() {
                                            @Override
                                            public void onSuccess(String thumbnails) {
                                                // cancel may have cleared jsCallback while
                                                // thumbnails were being built. In that case the
                                                // reply is dropped, but the reset below still runs.
                                                if (jsCallback != null){
                                                    jsCallback.onResponse(thumbnails);
                                                }
                                                //回调完成 reset
                                                SelectionManager.getInstance().reset();
                                            }

                                            @Override
                                            public void onError(String message) {
                                                if (jsCallback != null){
                                                    jsCallback.onError(message);
                                                }
                                                // The reset follows the reply in both success and
                                                // error cases, so the next picker session starts
                                                // with an empty selection.
                                                SelectionManager.getInstance().reset();
                                            }
                                        });
                    } else {
                        // Video session: the same flow runs through
                        // VideoCompressor.fetchThumbnails, using the camera parameters' base64Mode
                        // and maxSizeKb.
                        new VideoCompressor(SelectionManager.getInstance().getCameraParams().base64Mode == 1,
                                SelectionManager.getInstance().getCameraParams().maxSizeKb,
                                SelectionManager.getInstance().getMaxCount())
                                .fetchThumbnails(SelectionManager.getInstance().getSelectedItems(),
                                        new VideoCompressor.ThumbnailCallback() {
                                            @Override
                                            public void onSuccess(String thumbnails) {
                                                if (jsCallback != null){
                                                    jsCallback.onResponse(thumbnails);
                                                }
                                                SelectionManager.getInstance().reset();
                                            }

                                            @Override
                                            public void onError(String message) {
                                                if (jsCallback != null){
                                                    jsCallback.onError(message);
                                                }
                                                SelectionManager.getInstance().reset();
                                            }
                                        });
                    }
                }
            } else {
                // Reset the selection state
                SelectionManager.getInstance().reset();
            }
        }
    }

    public void uploadVideo(JSONObject opt, BridgeCallback callback) {
    }

}
