/*
 * Wraps one asynchronous OaidProvider request. getOaid passes the caller's callback through,
 * adding an empty extra string and, as the source, the sdkType given at construction. No result is
 * kept, so every call makes a new request.
 */
package com.syrenex.app.util;

import android.content.Context;

import oaid.provider.OaidProvider;

/**
 * Asks the device's OAID service for the advertising id. sdkType is the way of asking that the
 * preferences chose ("oaidGetSdkType"); it is reported back as the id's source.
 * <p>
 * {@link OaidCallback#onError} gets the service's own error code: 1 when the device does not
 * support OAID.
 */
public class OaidHelper {

    /**
     * Receives the id with its extra data and source, or the service's error.
     */
    public interface OaidCallback {
        void onSuccess(String oaid, String oaidExtra, int source);

        void onError(int errCode, String errorMsg);
    }

    private final Context context;
    private final int sdkType;

    public OaidHelper(Context context, int sdkType) {
        this.context = context;
        this.sdkType = sdkType;
    }

    public void getOaid(final OaidCallback callback) {
        OaidProvider.request(context, new OaidProvider.Callback() {
            @Override
            public void onResult(String oaid) {
                // The provider gives only the id, so oaidExtra is always "" here.
                callback.onSuccess(oaid, "", sdkType);
            }

            @Override
            public void onError(int code, String message) {
                // Code and message pass through unchanged.
                callback.onError(code, message);
            }
        });
    }
}
