/*
 * Plain data holder; welcomeCfgList stays null when it is not filled.
 */
package com.syrenex.app.data.model;

import java.util.List;

/**
 * The page's natLoginInfoh5 data: the game user and the welcome screen settings.
 */
public class tagLoginData {
    public String gameUid;
    public List<WelcomeCfg> welcomeCfgList;

    /**
     * How long the welcome view stays (show_time, seconds) between start_time and end_time
     * (seconds since 1970); a 0 bound is open.
     */
    public static class WelcomeCfg {
        /**
         * Unset bounds read 0, so an entry with only show_time applies at any time.
         */
        public long start_time;
        public long end_time;
        public int show_time;
    }
}
