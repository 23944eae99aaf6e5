/*
 * Stand-in for the outside URL helper library (served by no registry): resolves the URLs the app
 * loads against its base URL, and tells whether the app runs as a development (debuggable) build.
 */
package lib.common.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * url resolved against baseUrl: a full URL stays as it is, a relative one ("/pay/back",
     * "page.html?x=1") is taken relative to baseUrl. With no usable baseUrl, url is returned.
     */
    public static String buildUrl(String baseUrl, String url) {
        try {
            return new URL(new URL(baseUrl), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Whether the app is a development build (its application info is debuggable).
     */
    public static boolean isDevEnvironment(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
