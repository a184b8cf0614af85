/*
 * Gives every caller one logging entry point, taking a nullable tag and a nullable message.
 */
package com.priviren.bergerpaintsnepal.util

object LogHelper {
    // Logging is a no-op in this build.
    fun log(classTag: String?, message: String?) {
    }
}
