/*
 * Stand-in for the outside config library (served by no registry). The first commit read the
 * application's manifest <meta-data> under two names (sdk.core.base.config.ConfigReader.getValue
 * and app.core.base.config.MetaDataUtil.getMetaData); this is the one reader, through
 * PackageManager with GET_META_DATA.
 */
package sdk.core.base.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fc.tjlib.base.AppContext;

public final class ConfigReader {

    private ConfigReader() {
    }

    /**
     * The application meta-data value of key as text (numbers and booleans too), or null when
     * it is not set.
     */
    public static String getValue(String key) {
        Context context = AppContext.get();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
