/*
 * Small helpers for showing and hiding views, checking connectivity, and testing whether a server
 * reply carries a data array.
 */
package com.priviren.bergerpaintsnepal.util

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import org.json.JSONObject

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE also frees the view's layout space, unlike INVISIBLE.
    visibility = View.GONE
}

/**
 * INVISIBLE and GONE both give false.
 */
fun View.isVisible(): Boolean = visibility == View.VISIBLE

fun isNetworkConnected(context: Context): Boolean {
    // A missing service or no active network gives false rather than throwing.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    return manager?.activeNetworkInfo?.isConnected == true
}

// True when the body is a JSON object holding a "data" array.
fun String.isSuccessResponse(): Boolean = try {
    // optJSONArray returns null when data is absent or is not an array, so {"msg":"x"} gives false
    // and {"data":[]} gives true; text that is not a JSON object throws and lands in the catch.
    JSONObject(this).optJSONArray("data") != null
} catch (e: Exception) {
    false
}
