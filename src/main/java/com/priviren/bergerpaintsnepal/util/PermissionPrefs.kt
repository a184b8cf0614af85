/*
 * Pairs each of three permissions (phone calls, external storage writes and the camera) with a
 * stored boolean flag and a live grant check. The setters and getters share one preferences file,
 * and each pair must use the same key string. Callers decide what a flag means, and nothing here
 * keeps a flag in step with the real grant.
 */
package com.priviren.bergerpaintsnepal.util

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

/**
 * Flags live in the private preferences file PREF_PERMISSION (MODE_PRIVATE), and each getter reads
 * false until its setter has run. The has* methods never read these flags; they check whether the
 * named permission is granted.
 */
object PermissionPrefs {
    fun setCallPermissionFlag(context: Context, value: Boolean) {
        // apply() updates memory at once and writes to disk later, so the matching getter sees the
        // new value immediately.
        context.getSharedPreferences("PREF_PERMISSION", Context.MODE_PRIVATE).edit().putBoolean("KEY_CALL", value).apply()
    }

    /**
     * Reads the live grant on every call, so a permission revoked in system settings shows up at
     * once.
     */
    fun hasCallPermission(context: Context): Boolean {
        // checkSelfPermission answers PERMISSION_GRANTED or PERMISSION_DENIED, so any answer other
        // than granted gives false.
        if (ContextCompat.checkSelfPermission(context, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    fun setStoragePermissionFlag(context: Context, value: Boolean) {
        // Uses the same key string as getStoragePermissionFlag; renaming only one of them makes
        // the getter always read the default false.
        context.getSharedPreferences("PREF_PERMISSION", Context.MODE_PRIVATE).edit().putBoolean("KEY_WRITE_EXTERNAL_STORAGE", value).apply()
    }

    fun getCallPermissionFlag(context: Context): Boolean {
        // A missing key, as before the first setCallPermissionFlag, yields the default false.
        return context.getSharedPreferences("PREF_PERMISSION", Context.MODE_PRIVATE).getBoolean("KEY_CALL", false)
    }

    fun setCameraPermissionFlag(context: Context, value: Boolean) {
        // Camera uses the key CAMERA, without the KEY_ prefix; getCameraPermissionFlag must read
        // the same string.
        context.getSharedPreferences("PREF_PERMISSION", Context.MODE_PRIVATE).edit().putBoolean("CAMERA", value).apply()
    }

    fun hasStoragePermission(context: Context): Boolean {
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    fun getStoragePermissionFlag(context: Context): Boolean {
        // GalleryActivityV2Test reads this flag to confirm that a cancelled storage request stores
        // nothing.
        return context.getSharedPreferences("PREF_PERMISSION", Context.MODE_PRIVATE).getBoolean("KEY_WRITE_EXTERNAL_STORAGE", false)
    }

    fun hasCameraPermission(context: Context): Boolean {
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    fun getCameraPermissionFlag(context: Context): Boolean {
        return context.getSharedPreferences("PREF_PERMISSION", Context.MODE_PRIVATE).getBoolean("CAMERA", false)
    }
}
