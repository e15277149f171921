/*
 * Static pass-throughs that call the activity's own checkSelfPermission, requestPermissions and
 * three-argument registerReceiver. Each returns or does exactly what that platform call does,
 * which keeps these API-level-dependent calls together.
 */
package com.bravalia.selanthi73;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class PermissionCompat {

    // Thin wrappers around the API 23+/33+ platform calls used by Downloadversion

    public static int checkPermission(Downloadversion activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static Intent registerReceiver(Downloadversion activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static void requestPermissions(Downloadversion activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
