/*
 * Stand-in for the outside resource helper library (served by no registry): looks up resource ids
 * by name with Resources.getIdentifier in the app's package.
 */
package lib.common.util.res;

import android.content.Context;

import com.fc.tjlib.base.AppContext;

public final class ResourceHelper {

    private static final ResourceHelper INSTANCE = new ResourceHelper();

    private ResourceHelper() {
    }

    public static ResourceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The id of layout/name, or 0 when there is none.
     */
    public int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    /**
     * The id of id/name, or 0 when there is none.
     */
    public int getId(String name) {
        return getIdentifier(name, "id");
    }

    private int getIdentifier(String name, String type) {
        Context context = AppContext.get();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
