package com.renlalio.baselibrary.utils

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.carrier.onelogin.OneLoginAuth
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.ui.PhoneLoginActivity

/**
 * Logs in with the device's own number through the carrier's one-click sign-in; where the device
 * gives no number, the SMS login screen opens instead.
 */
class OneClickLogin(private val activity: ComponentActivity) {
    fun getLoginToken() {
        OneLoginAuth.getToken(activity, { token ->
            ViewModelProvider(activity)[LoginViewModel::class.java].oneClickLogin(token, {}, { toast(activity, it) })
        }, {
            activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
        })
    }
}
