// Stand-in for the analytics SDK's UMUtils (the SDK is not to be had here): only the call the app makes.
package com.umeng.commonsdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object UMUtils {
    /** Whether the caller runs in the app's main process (the one named after the package). */
    @JvmStatic
    fun isMainProgress(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val name = am.runningAppProcesses?.find { it.pid == Process.myPid() }?.processName ?: return true
        return name == context.packageName
    }
}
