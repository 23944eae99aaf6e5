/*
 * Stand-in for the outside event library (served by no registry). The first commit sent and
 * received events through app.core.base.event.EventDispatcher, sdk.core.base.event.MessageCenter
 * and lib.core.common.event.EventDispatcher; this is the one dispatcher, so an event sent from
 * anywhere reaches every registered ActivityCallback.
 */
package app.core.base.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class EventDispatcher {

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private final List<ActivityCallback> callbacks = new ArrayList<>();

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the callback once; registering it again changes nothing.
     */
    public synchronized void register(ActivityCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unregister(ActivityCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Hands the event to every registered callback on the main thread: at once when called on
     * it, otherwise posted to it.
     */
    public void send(final int code, final int arg1, final int arg2, final Object obj) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(code, arg1, arg2, obj);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(code, arg1, arg2, obj);
                }
            });
        }
    }

    private void deliver(int code, int arg1, int arg2, Object obj) {
        List<ActivityCallback> targets;
        synchronized (this) {
            // A copy, so a callback may register or unregister while it handles the event.
            targets = new ArrayList<>(callbacks);
        }
        for (ActivityCallback callback : targets) {
            callback.handleEvent(code, arg1, arg2, obj);
        }
    }
}
