/*
 * Pays for membership in two steps tied to the activity's lifecycle. startWxPay asks the pay
 * server for a WeChat order, stores its prepay id as pendingOrder and opens WeChat with the signed
 * request. Every later resume of the activity then asks the pay server whether that order is paid.
 * Once it is, the order is forgotten, UserInfo2.visitorLogin runs and the call set with
 * setPaySuccessCall fires.
 */
package com.renlalio.location.model

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.twx.location.wxapi.WXPayEntryActivity
import org.json.JSONObject

/**
 * WeChat payment through the Lakala channel: the pay server makes the order, WeChat pays it, and
 * when the activity next resumes the pay server is asked whether the order was paid.
 */
class LakalaPay<T : UserInfo2>(private val activity: ComponentActivity, private val user: T) {
    private var paySuccessCall: () -> Unit = {}
    /**
     * Set when an order is sent to WeChat and cleared only on a paid answer, so each resume
     * queries again until then; a new startWxPay replaces it.
     */
    private var pendingOrder: String? = null

    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) pendingOrder?.let { queryOrder(it) }
        })
    }

    fun setPaySuccessCall(call: () -> Unit) {
        paySuccessCall = call
    }

    fun startWxPay(bean: PayBean2, fail: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret("https://pay-server.example/usercenter/payment/lakalaPayment",
            bean.toMap() + ("user_id" to user.user_id), {
                try {
                    val order = JSONObject(it).getJSONObject("responseData").getJSONObject("app_response")
                    val wxAppId = order.getString("appid")
                    val api = WXAPIFactory.createWXAPI(activity, wxAppId, false)
                    // Stored before WeChat opens, so WXPayEntryActivity can create its API with
                    // the same app id when the result comes back.
                    WXPayEntryActivity.appid = wxAppId
                    api.registerApp(wxAppId)
                    pendingOrder = order.getString("prepayid")
                    api.sendReq(PayReq().apply {
                        appId = wxAppId
                        partnerId = order.getString("partnerid")
                        prepayId = order.getString("prepayid")
                        nonceStr = order.getString("noncestr")
                        timeStamp = order.getString("timestamp")
                        packageValue = order.getString("package")
                        sign = order.getString("sign")
                    })
                } catch (e: Exception) {
                    fail("服务器异常")
                }
            }, fail)
    }

    private fun queryOrder(orderNo: String) {
        // A failed query or an unpaid answer changes nothing; the next resume asks again.
        LocationNetworkUtil.sendPostSecret("https://pay-server.example/usercenter/payment/lakalaQuery", mapOf("order_no" to orderNo), {
            if (JSONObject(it).getJSONObject("data").getBoolean("paid")) {
                pendingOrder = null
                UserInfo2.visitorLogin()
                paySuccessCall()
            }
        }, {})
    }
}
