// Stand-in for the Alipay SDK's PayTask (billing, not rebuilt here): it always answers "not paid"
// (resultStatus 6001), unless a test's own call sets answerPaidForTest.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    companion object {
        @Volatile
        var answerPaidForTest = false
    }

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        if (answerPaidForTest) mapOf("resultStatus" to "9000", "memo" to "", "result" to orderInfo)
        else mapOf("resultStatus" to "6001", "memo" to "")
}
