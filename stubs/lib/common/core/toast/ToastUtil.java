/*
 * Stand-in for the outside toast helper (served by no registry). The first commit used it as
 * lib.common.core.toast.ToastUtil, base.common.core.toast.ToastUtils and
 * lib.core.common.toast.ToastHelper; this is the one helper. It shows an android.widget.Toast
 * over the application context, on the main thread.
 */
package lib.common.core.toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fc.tjlib.base.AppContext;

public final class ToastUtil {

    private static final ToastUtil INSTANCE = new ToastUtil();

    private ToastUtil() {
    }

    public static ToastUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Shows msg for duration (Toast.LENGTH_SHORT or Toast.LENGTH_LONG). A call from another thread
     * is posted to the main thread.
     */
    public void show(final String msg, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppContext.get(), msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.get(), msg, duration).show();
                }
            });
        }
    }
}
