/*
 * Stand-in for the outside preference store (served by no registry). The first commit used it as
 * sdk.core.base.util.SpUtil, app.core.base.util.SpUtil, lib.core.common.data.PreferenceHelper,
 * lib.core.common.utils.SpUtils and base.common.core.util.PrefsUtils; this is the one store, so a
 * value written through any caller is read by all. It keeps one SharedPreferences file of the
 * application context.
 */
package sdk.core.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fc.tjlib.base.AppContext;

public final class SpUtil {

    /** Name of the one preferences file. */
    public static final String FILE_NAME = "sp_util";

    private static final SpUtil INSTANCE = new SpUtil();

    private SpUtil() {
    }

    public static SpUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
