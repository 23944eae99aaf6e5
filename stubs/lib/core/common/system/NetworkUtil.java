/*
 * Stand-in for the outside network helper library (served by no registry): the kind of the active
 * network, read from ConnectivityManager of the application context held by AppContext.
 */
package lib.core.common.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fc.tjlib.base.AppContext;

public final class NetworkUtil {

    /** Kind of the active network; callers hand its ordinal to the page. */
    public enum NetworkType {
        /** 0: no connected network. */
        NONE,
        /** 1: Wi-Fi. */
        WIFI,
        /** 2: mobile data. */
        MOBILE,
        /** 3: ethernet. */
        ETHERNET,
        /** 4: any other connected network. */
        OTHER
    }

    private NetworkUtil() {
    }

    /**
     * The kind of the active network, NONE when there is none or it is not connected.
     */
    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            default:
                return NetworkType.OTHER;
        }
    }
}
