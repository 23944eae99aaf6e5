/*
 * Stand-in for the outside tjlib permission library's result callback (served by no registry).
 * The first commit named it com.fc.tjlib.permission.PermissionCallback and PermissionListener;
 * this is the one callback type of PermissionUtils.requestPermissions.
 */
package com.fc.tjlib.permission;

import java.util.List;

public interface PermissionCallback {

    /** Every requested permission is granted. */
    void onGranted();

    /**
     * Some permissions were refused.
     *
     * @param deniedPermissionList the refused permissions
     * @param isNeverAskAgain      true when a refused permission may no longer be asked for
     *                             ("don't ask again"), so only the settings page can grant it
     */
    void onDenied(List<String> deniedPermissionList, boolean isNeverAskAgain);
}
