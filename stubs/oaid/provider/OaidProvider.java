/*
 * Stand-in for the outside OAID provider (a device service, served by no registry): the OAID is
 * answered from a setting instead of the device. The system property "oaid.value" is read first,
 * then the application's manifest meta-data "oaid.value"; when neither is set the provider
 * reports "not supported" through the error callback.
 */
package oaid.provider;

import android.content.Context;
import android.text.TextUtils;

import sdk.core.base.config.ConfigReader;

public final class OaidProvider {

    /** Setting (system property or meta-data) that holds the OAID. */
    public static final String KEY_OAID = "oaid.value";

    /** Error code: no OAID is set, the device does not support it. */
    public static final int ERROR_NOT_SUPPORTED = 1;

    /** Receives the OAID or the reason there is none. */
    public interface Callback {
        void onResult(String oaid);

        void onError(int code, String message);
    }

    private OaidProvider() {
    }

    /**
     * Answers the OAID to the callback at once, on the calling thread.
     */
    public static void request(Context context, Callback callback) {
        String oaid = System.getProperty(KEY_OAID);
        if (TextUtils.isEmpty(oaid) && context != null) {
            oaid = ConfigReader.getValue(KEY_OAID);
        }
        if (TextUtils.isEmpty(oaid)) {
            callback.onError(ERROR_NOT_SUPPORTED, "OAID not supported");
        } else {
            callback.onResult(oaid);
        }
    }
}
