// Stand-in for XXPermissions (com.hjq.permissions, not served here): the result of a permission
// request. onGranted gets the granted permissions (all = every requested one was granted);
// onDenied gets the refused ones (never = the system will no longer show the dialog for one of them).
// Both do nothing unless overridden.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    default void onGranted(List<String> permissions, boolean all) {
    }

    default void onDenied(List<String> permissions, boolean never) {
    }
}
