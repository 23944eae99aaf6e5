/*
 * Works out how many more milliseconds the welcome view should stay. It picks the first welcome
 * setting whose time window holds the present, or 3 s when none does, and subtracts the time since
 * the process started. The settings live in a static list. When that list is null, as in a new
 * process, they are read back from the login JSON stored under "welcomeConfig", so
 * saveWelcomeConfig should get data whose welcomeCfgList matches cfgList.
 */
package com.syrenex.app.util;

import android.os.Process;
import android.os.SystemClock;

import com.syrenex.app.data.model.tagLoginData;

import java.util.List;

import base.common.core.json.JsonUtil;
import sdk.core.base.util.SpUtil;

/**
 * How long the welcome view stays, from the welcome settings the page gives at login.
 */
public class TimeUtil {
    /**
     * Welcome time when no setting covers the present.
     */
    private static final long DEFAULT_WELCOME_MILLIS = 3000;

    /**
     * Null until saveWelcomeConfig runs or getWelcomeDelay reads the stored data; tests set it
     * back to null to force that read.
     */
    private static List<tagLoginData.WelcomeCfg> welcomeCfgList;

    /**
     * Keeps cfgList for this run and saves the login data, whose welcomeCfgList later launches
     * read.
     */
    public static void saveWelcomeConfig(String data, List<tagLoginData.WelcomeCfg> cfgList) {
        // The static list serves this process, while the stored string outlives it.
        welcomeCfgList = cfgList;
        SpUtil.getInstance().putString("welcomeConfig", data);
    }

    /**
     * Milliseconds left until the welcome view has shown for its time, counted from the process
     * start; 0 when that time has passed.
     */
    public static long getWelcomeDelay() {
        // Reads preferences only when nothing is in memory; if parsing gives null, the list stays
        // null and the 3 s default is used.
        if (welcomeCfgList == null) {
            tagLoginData saved = JsonUtil.fromJson(SpUtil.getInstance().getString("welcomeConfig", ""), tagLoginData.class);
            if (saved != null) {
                welcomeCfgList = saved.welcomeCfgList;
            }
        }
        long showMillis = DEFAULT_WELCOME_MILLIS;
        if (welcomeCfgList != null) {
            // Windows are in epoch seconds, and a 0 at either end leaves that end open.
            long now = System.currentTimeMillis() / 1000;
            for (tagLoginData.WelcomeCfg cfg : welcomeCfgList) {
                // Each window is half-open and the first match wins, so list order matters: with
                // start 100 and end 200, now 199 matches but now 200 does not.
                if ((cfg.start_time == 0 || now >= cfg.start_time) && (cfg.end_time == 0 || now < cfg.end_time)) {
                    // show_time is in seconds, so 5 becomes 5000 ms.
                    showMillis = cfg.show_time * 1000L;
                    break;
                }
            }
        }
        // Time already spent since process start: with showMillis 5000 and 1200 ms gone, 3800
        // remains; past 5000 the result is clamped to 0.
        long shownMillis = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return Math.max(0, showMillis - shownMillis);
    }
}
