package com.priviren.bergerpaintsnepal.util;

import android.content.Context;

/**
 * Flags live in the private preferences file PREF_PERMISSION (mode 0), and each getter reads false
 * until its setter has run. The has* methods never read these flags; they compare a result for the
 * named permission with 0.
 */
public final class PermissionPrefs {
    public static final PermissionPrefs instance = new PermissionPrefs();

    private PermissionPrefs() {
    }

    public final void setCallPermissionFlag(Context context, boolean value) {
        // apply() updates memory at once and writes to disk later, so the matching getter sees the
        // new value immediately.
        context.getSharedPreferences("PREF_PERMISSION", 0).edit().putBoolean("KEY_CALL", value).apply();
    }

    public final boolean hasCallPermission(Context context) {
        if (android.support.v4.content.a_2.b(context, "android.permission.CALL_PHONE") == 0) {
            return true;
        }
        return false;
    }

    public final void setStoragePermissionFlag(Context context, boolean value) {
        context.getSharedPreferences("PREF_PERMISSION", 0).edit().putBoolean("KEY_WRITE_EXTERNAL_STORAGE", value).apply();
    }

    public final boolean getCallPermissionFlag(Context context) {
        return context.getSharedPreferences("PREF_PERMISSION", 0).getBoolean("KEY_CALL", false);
    }

    public final void setCameraPermissionFlag(Context context, boolean value) {
        // Camera uses the key CAMERA, without the KEY_ prefix; getCameraPermissionFlag must read
        // the same string.
        context.getSharedPreferences("PREF_PERMISSION", 0).edit().putBoolean("CAMERA", value).apply();
    }

    public final boolean hasStoragePermission(Context context) {
        if (android.support.v4.content.a_2.b(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            return true;
        }
        return false;
    }

    public final boolean getStoragePermissionFlag(Context context) {
        return context.getSharedPreferences("PREF_PERMISSION", 0).getBoolean("KEY_WRITE_EXTERNAL_STORAGE", false);
    }

    public final boolean hasCameraPermission(Context context) {
        if (android.support.v4.content.a_2.b(context, "android.permission.CAMERA") == 0) {
            return true;
        }
        return false;
    }

    public final boolean getCameraPermissionFlag(Context context) {
        return context.getSharedPreferences("PREF_PERMISSION", 0).getBoolean("CAMERA", false);
    }
}
