// Stand-in for XXPermissions (com.hjq.permissions, not served here): an invisible, view-less
// androidx Fragment that XXPermissions adds to a FragmentActivity to ask Android for permissions
// and receive onRequestPermissionsResult; it reports to the OnPermissionCallback and removes itself.
package com.hjq.permissions;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

public final class PermissionRequestFragment extends Fragment {

    static final String TAG = "com.hjq.permissions.PermissionRequestFragment";
    private static final int REQUEST_CODE = 0x4850; // any 16-bit value
    private static final String KEY_PERMISSIONS = "permissions";

    private OnPermissionCallback callback;
    private boolean requested;

    /** Needed by the FragmentManager; use {@link #start} instead. */
    public PermissionRequestFragment() {
    }

    static void start(FragmentActivity activity, ArrayList<String> permissions, OnPermissionCallback callback) {
        PermissionRequestFragment f = new PermissionRequestFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_PERMISSIONS, permissions);
        f.setArguments(args);
        f.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(f, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            // Re-created by the system (the original caller is gone): nothing to report to.
            remove();
            return;
        }
        if (!requested) {
            requested = true;
            ArrayList<String> permissions = getArguments() == null ? null
                    : getArguments().getStringArrayList(KEY_PERMISSIONS);
            if (permissions == null || permissions.isEmpty()) {
                report(new String[0], new int[0]);
                return;
            }
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) return;
        report(permissions, grantResults);
    }

    private void report(String[] permissions, int[] grantResults) {
        OnPermissionCallback cb = callback;
        callback = null;
        FragmentActivity activity = getActivity();
        remove();
        if (cb == null || activity == null) return;
        ArrayList<String> asked = getArguments() == null ? null
                : getArguments().getStringArrayList(KEY_PERMISSIONS);
        if (asked == null || asked.isEmpty()) asked = new ArrayList<>(Arrays.asList(permissions));
        // The grant state is read back from Android, so an interrupted request (empty results)
        // counts as denied.
        XXPermissions.dispatchResult(activity, asked, cb);
    }

    private void remove() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
