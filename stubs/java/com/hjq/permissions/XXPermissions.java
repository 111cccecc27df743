// Stand-in for XXPermissions (com.hjq.permissions, not served here): checks permissions against
// Android's own state (ContextCompat.checkSelfPermission) and requests the missing ones through
// Android (a headless androidx Fragment in a FragmentActivity), reporting to OnPermissionCallback.
// startPermissionActivity opens the app's system settings page.
package com.hjq.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    private final Context context;
    private final Fragment fragment;
    private final ArrayList<String> permissions = new ArrayList<>();

    private XXPermissions(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context, null);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment == null ? null : fragment.getContext(), fragment);
    }

    public XXPermissions permission(String permission) {
        if (permission != null && !permissions.contains(permission)) permissions.add(permission);
        return this;
    }

    public XXPermissions permission(String[] permissions) {
        if (permissions != null) {
            for (String p : permissions) permission(p);
        }
        return this;
    }

    /**
     * Reports at once (on the main thread) with onGranted(all, true) when everything is granted;
     * otherwise asks Android and reports onGranted for the granted part and/or onDenied for the rest.
     */
    public void request(final OnPermissionCallback callback) {
        if (callback == null) return;
        final ArrayList<String> asked = new ArrayList<>(permissions);
        Context ctx = fragment != null && fragment.getContext() != null ? fragment.getContext() : context;
        final Activity activity = fragment != null && fragment.getActivity() != null
                ? fragment.getActivity() : findActivity(ctx);

        if (ctx != null && isGranted(ctx, asked.toArray(new String[0]))) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onGranted(asked, true);
                }
            });
            return;
        }
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            FragmentActivity fa = (FragmentActivity) activity;
            if (!fa.getSupportFragmentManager().isDestroyed()) {
                PermissionRequestFragment.start(fa, asked, callback);
                return;
            }
        }
        // No FragmentActivity to ask from: report the current state.
        final Context stateCtx = ctx;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dispatchResult(stateCtx, asked, callback);
            }
        });
    }

    public static boolean isGranted(Context context, String permission) {
        if (context == null || permission == null) return false;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGranted(Context context, String[] permissions) {
        if (context == null || permissions == null) return false;
        for (String p : permissions) {
            if (!isGranted(context, p)) return false;
        }
        return true;
    }

    /** Opens this app's details page in the system settings. */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        if (context == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent fallback = new Intent(Settings.ACTION_SETTINGS);
            if (!(context instanceof Activity)) fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(fallback);
            } catch (ActivityNotFoundException ignored) {
                // no settings app at all
            }
        }
    }

    /**
     * Opens this app's settings page; callback gets onGranted if every permission is already
     * granted when this is called, else onDenied (the return from settings is not tracked).
     */
    public static void startPermissionActivity(Activity activity, String[] permissions,
                                               OnPermissionPageCallback callback) {
        List<String> list = permissions == null ? new ArrayList<String>() : Arrays.asList(permissions);
        startPermissionActivity(activity, list);
        if (callback == null) return;
        if (activity != null && isGranted(activity, permissions)) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    // ---- shared by the request fragments ----

    /** Reads the state of asked back from Android and calls onGranted and/or onDenied. */
    static void dispatchResult(Context context, List<String> asked, OnPermissionCallback callback) {
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (String p : asked) {
            if (isGranted(context, p)) granted.add(p);
            else denied.add(p);
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            Activity activity = findActivity(context);
            boolean never = false;
            for (String p : denied) {
                if (activity == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                    never = true;
                    break;
                }
            }
            callback.onDenied(denied, never);
        }
    }

    static Activity findActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) return (Activity) c;
            if (!(c instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) return null;
            c = base;
        }
        return null;
    }

    private static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
