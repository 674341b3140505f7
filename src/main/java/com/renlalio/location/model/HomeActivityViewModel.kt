/*
 * Keeps the activity it was made with and, on request, asks in a dialog whether to log in.
 * OneClickLogin starts on that activity only when the user agrees; cancel just closes the dialog.
 */
package com.renlalio.location.model

import android.app.AlertDialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.utils.OneClickLogin

class HomeActivityViewModel(private val activity: ComponentActivity) : ViewModel() {
    /** Asks whether to log in and, on yes, starts one-click login. */
    fun showLoginDialog() {
        AlertDialog.Builder(activity)
            .setTitle("登录")
            .setMessage("登录后才能与好友共享位置，是否现在登录？")
            .setPositiveButton("登录") { _, _ -> OneClickLogin(activity).getLoginToken() }
            .setNegativeButton("取消") { _, _ -> }
            .show()
    }
}
