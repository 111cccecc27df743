// Stand-in for XXPermissions (com.hjq.permissions, not served here): the answer of
// XXPermissions.startPermissionActivity(Activity, String[], OnPermissionPageCallback).
package com.hjq.permissions;

public interface OnPermissionPageCallback {

    void onGranted();

    void onDenied();
}
