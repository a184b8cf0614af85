package com.priviren.bergerpaintsnepal.util

object LogHelper {
    /**
     * Single shared instance; the private constructor stops others being made.
     */
    @JvmField
    val instance: LogHelper = this

    // Logging is a no-op in this build.
    fun log(classTag: String?, message: String?) {
    }
}
