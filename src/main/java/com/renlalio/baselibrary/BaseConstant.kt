package com.renlalio.baselibrary

import android.content.Context
import android.os.Handler

/**
 * Values the whole app reads, set by the Application before any screen.
 */
object BaseConstant {
    lateinit var context: Context
    lateinit var channel: String
    lateinit var versionName: String
    lateinit var mainHandler: Handler
}
