/*
 * Reports whether the running app is built debuggable.
 */
package com.obravex.meeting.impl.utils

import android.content.Context
import android.content.pm.ApplicationInfo

object AMSDKSystemUtils {

    /**
     * True when the app is built debuggable; a null context gives false.
     */
    fun isDebuggable(context: Context?): Boolean {
        val appInfo = context?.applicationInfo ?: return false
        // The infix and binds tighter than !=, so the flag bit is masked before the compare with
        // 0.
        return appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
