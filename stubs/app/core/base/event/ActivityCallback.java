/*
 * Stand-in for the outside event library's listener type (served by no registry). The first
 * commit named it app.core.base.event.ActivityCallback (handleEvent) and
 * sdk.core.base.event.LifecycleListener (onMessageEvent); this is the one listener type that
 * EventDispatcher calls.
 */
package app.core.base.event;

public interface ActivityCallback {

    /**
     * Receives an event sent through EventDispatcher.send, on the main thread.
     */
    void handleEvent(int code, int arg1, int arg2, Object data);
}
