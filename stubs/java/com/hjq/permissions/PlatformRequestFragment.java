// Stand-in for XXPermissions (com.hjq.permissions, not served here): the fallback for a plain
// (non-FragmentActivity) Activity: a view-less framework Fragment that asks Android for the
// permissions, receives onRequestPermissionsResult, reports and removes itself.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public final class PlatformRequestFragment extends Fragment {

    private static final int REQUEST_CODE = 0x4851;
    private static final String KEY_PERMISSIONS = "permissions";

    private OnPermissionCallback callback;
    private boolean requested;

    public PlatformRequestFragment() {
    }

    static void start(Activity activity, ArrayList<String> permissions, OnPermissionCallback callback) {
        PlatformRequestFragment f = new PlatformRequestFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_PERMISSIONS, permissions);
        f.setArguments(args);
        f.callback = callback;
        activity.getFragmentManager().beginTransaction().add(f, PermissionRequestFragment.TAG + ".platform")
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            remove();
            return;
        }
        if (!requested) {
            requested = true;
            ArrayList<String> permissions = getArguments().getStringArrayList(KEY_PERMISSIONS);
            if (permissions == null || permissions.isEmpty()) {
                report();
                return;
            }
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) report();
    }

    private void report() {
        OnPermissionCallback cb = callback;
        callback = null;
        Activity activity = getActivity();
        remove();
        if (cb == null || activity == null) return;
        ArrayList<String> asked = getArguments().getStringArrayList(KEY_PERMISSIONS);
        XXPermissions.dispatchResult(activity, asked == null ? new ArrayList<String>() : asked, cb);
    }

    private void remove() {
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
