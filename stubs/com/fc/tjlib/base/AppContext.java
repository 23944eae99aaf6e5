/*
 * Stand-in for the outside tjlib context holder (served by no registry). The first commit reached
 * the application context under several names (com.fc.tjlib.base.ContextHolder, AppContext,
 * BaseContext, ContextProvider and the picker's util.ContextHolder, AppContextHolder, AppContext);
 * this is the one holder. The Application sets it with init(this).
 */
package com.fc.tjlib.base;

import android.content.Context;

public final class AppContext {

    private static Context context;

    private AppContext() {
    }

    /**
     * Keeps the application context of the given context.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * The application context given to init.
     */
    public static Context get() {
        return context;
    }
}
