// Stand-in for the carrier one-click sign-in SDK (a sign-in service, not rebuilt here): it gives a
// token only where the device reports its line number, and the backend turns the token back into it.
package com.carrier.onelogin

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Base64

object OneLoginAuth {
    fun getToken(context: Context, success: (String) -> Unit, fail: (String) -> Unit) {
        val number = try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
        } catch (e: SecurityException) {
            null
        }
        if (number.isNullOrBlank()) fail("无法获取本机号码")
        else success(Base64.encodeToString(number.toByteArray(), Base64.NO_WRAP))
    }
}
