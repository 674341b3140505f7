/*
 * Builds membership payment orders and runs them through Alipay or WeChat payment, and fetches the
 * list of membership tiers. payByWxOrAli posts a PayBean2 to the server endpoint for the chosen
 * PayType. For Alipay, the returned order string goes to PayTask on a worker thread, and the
 * result is reported back on the main handler. For WeChat, the response fields fill a PayReq that
 * is sent through the WeChat SDK. The companion holds a process-wide WeChatType LiveData, restored
 * from SPUtil when the companion first initialises and refreshed by getWePaySwitch.
 */
package com.renlalio.location.model

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.twx.location.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.activity.OpenMemberActivity
import kotlin.concurrent.thread
import org.json.JSONObject

class OpenMemberViewModel:ViewModel() {
    // Order id: name_id_userId_channel_payType_last4DigitsOfSeconds_2
    fun getPayBean(context: Context,vip:OpenMemberActivity.VipList,payType:OpenMemberActivity.PayType):PayBean2 =
        PayBean2(
            "${vip.name}_${vip.id}_${UserInfo2.getUserInfo()?.user_id}_${BaseConstant.channel.removePrefix("_")}_${payType.type}_${(System.currentTimeMillis()/1000).toString().takeLast(4)}_2",
                vip.now_price,
            vip.describe,
            context.packageName,
            context.applicationInfo.loadLabel(context.packageManager).toString(),
            1
        )


    fun payByWxOrAli(bean: PayBean2,type:OpenMemberActivity.PayType,context: Activity,successAction:()->Unit,failAction:(String)->Unit){

        // The when covers both PayType values without an else, so a new PayType constant would
        // need its own endpoint branch here.
        val url = when(type){
            OpenMemberActivity.PayType.ali-> "https://pay-server.example/usercenter/payment/aliPaymentAndroid"
            OpenMemberActivity.PayType.wx->"https://pay-server.example/usercenter/payment/weixinPaymentAndroid"
        }
        iLog("url:$url", "支付请求")
        iLog("参数:$bean", "支付请求")
        // The first lambda receives the raw response body as `it`. All parsing and SDK hand-off
        // happen inside it, after the request completes.
        LocationNetworkUtil.sendPostSecret(url, bean.toMap(), {
            iLog(it, "支付后台返回")

            when (type) {
                OpenMemberActivity.PayType.ali -> {
                    try {
                        // The order string must sit at data.str. A missing key or non-JSON body
                        // throws, and the catch below turns that into "支付失败".
                        val orderInfo = JSONObject(it).getJSONObject("data").getString("str")

                        // payV2 blocks until the Alipay flow ends, so it runs off the calling
                        // thread.
                        thread {
                            val result = PayTask(context).payV2(orderInfo, true)
                            // visitorLogin runs after every payV2 return, whatever the result
                            // status.
                            UserInfo2.visitorLogin()
                            iLog(result.toString(), "支付宝返回")
                            // Results are posted to mainHandler, so successAction and failAction
                            // run on the main thread.
                            BaseConstant.mainHandler.post {
                                val resultStatus = result["resultStatus"]
                                val memo = result["memo"] as? String
                                // Only "9000" counts as success. Statistics are recorded for
                                // "9000", "4000" and "6001" only.
                                if (resultStatus == "9000") {
                                    clickStatistics("30007_paysuccess")
                                    successAction()
                                } else {
                                    val error = when (resultStatus) {
                                        "8000" -> {
                                           "正在处理中"
                                        }
                                        "4000" -> {
                                            clickStatistics("30009_payerror")
                                            "订单支付失败"
                                        }
                                        "5000" -> "重复请求"
                                        "6001" -> {
                                            clickStatistics("30008_paycancel")
                                            "中途取消"
                                        }
                                        "6004" -> {
                                            "支付结果未知"
                                        }
                                        else -> "未知"
                                    }
                                    // A non-empty memo wins over the mapped text. For example,
                                    // resultStatus "6001" with an empty memo yields "中途取消", and
                                    // "1234" with no memo yields "未知".
                                    failAction(if (memo.isNullOrEmpty()) error else memo)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // This catch covers only parsing and thread start. Exceptions thrown
                        // inside the worker thread do not reach it.
                        eLog(e.stackTraceToString())
                        failAction("支付失败")
                    }
                }
                OpenMemberActivity.PayType.wx -> {
                    try {
                        val responseData =
                            JSONObject(it).getJSONObject("responseData")
                        // notify_url is not used afterwards, but getString throws if it is absent,
                        // so the response must still contain it.
                        val notifyUrl = responseData.getString("notify_url")
                        val appResponse = responseData.getJSONObject("app_response")
                        val wxAppId = appResponse.getString("appid")
                        //将该appId注册到微信
                        val api = WXAPIFactory.createWXAPI(context, wxAppId, false)
                        // The app id is stored on WXPayEntryActivity before the request is sent.
                        WXPayEntryActivity.appid = wxAppId
                        api.registerApp(context.packageName)
                        val request = PayReq().apply {
                            appId = wxAppId
                            partnerId = appResponse.getString("partnerid")
                            prepayId = appResponse.getString("prepayid")
                            nonceStr = appResponse.getString("noncestr")
                            timeStamp = appResponse.getString("timestamp")
                            packageValue = appResponse.getString("package")
                            sign = appResponse.getString("sign")
                        }
                        // On this path successAction is never called here. Any outcome comes back
                        // outside this method.
                        api.sendReq(request)
                    } catch (e: Exception) {
                        eLog(e.stackTraceToString())
                        // "服务器异常" is kept when the body has no top-level msg or is not JSON.
                        var info = "服务器异常"
                        try {
                            info = JSONObject(it).getString("msg")
                        } catch (e: Exception) {
                        }
                        failAction(info)
                    }
                }
            }
        },{
            // A failed request is only logged. Neither successAction nor failAction is called.
            iLog(it,"支付失败")
        })


        // This check runs after the request call has been issued. If the Alipay package is
        // missing, failAction is called with "未安装支付宝". If the WeChat package is missing, the
        // exception is swallowed.
        when(type){
            OpenMemberActivity.PayType.ali-> {
                try {
                    context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                } catch (e: Exception) {
                    failAction("未安装支付宝")
                }
            }
            OpenMemberActivity.PayType.wx-> {
               try {
                   context.packageManager.getPackageInfo("com.tencent.mm", 0)
               }catch (e:Exception){
               }
            }
        }
    }


    /**
     * Sends user id, channel, package name and version, and returns the tiers through
     * successAction. Parse errors report "Failed to get". Transport errors pass the library's
     * message through unchanged.
     */
    fun getVipList(userId:Int,successAction:(List<OpenMemberActivity.VipList>)->Unit,failAction:(String)->Unit)
            = LocationNetworkUtil.sendPost(
        "https://pay-server.example/position/charge/variousVip",
        mapOf("user_id" to userId,
        "platform" to BaseConstant.channel,
        "package" to BaseConstant.context.packageName,
            "version" to BaseConstant.versionName),
        {
            try {  iLog(it, "会员列表")
                val gson = Gson()
                // Each element of data is re-serialised with getString and parsed by Gson into a
                // VipList. A malformed element aborts the whole list.
                val jsonArray = JSONObject(it).getJSONArray("data")
                val list = ArrayList<OpenMemberActivity.VipList>()
                for (i in 0 until jsonArray.length()) {
                    list.add(
                        gson.fromJson(
                            jsonArray.getString(i),
                            OpenMemberActivity.VipList::class.java
                        )
                    )
                }
                // asReversed gives a reversed view, so the last tier in the server array comes
                // first.
                successAction(list.asReversed())
            } catch (e: Exception) {
                e.printStackTrace()
                failAction("Failed to get")
            }
        }, { failAction(it) })


    /**
     * Server pay_type codes map to these constants by code.
     */
    enum class WeChatType(val code:Int) {  app(3),lakala(2), not(1) }

    companion object {

        /**
         * Shared by all instances through the companion. It stays without a value until a cached
         * or fetched code is applied.
         */
        val weChatPayType = MutableLiveData<WeChatType>()

        private const val WECHAT_TYPE_KEY = "wechat_type_k"

        // Unknown codes fall back to WeChatType.not
        private fun initWechatType(code:Int){
             // For example, code 2 gives lakala, and an unrecognised code such as 5 gives not.
             weChatPayType.value = WeChatType.values().find { it.code == code }?: WeChatType.not
        }


        // Restore the cached pay type, if any
        init {
            // -1 marks that no code has been cached yet, so the LiveData is left untouched.
            val code =  SPUtil.getInstance().getInt(WECHAT_TYPE_KEY,-1)
            if (code!=-1) initWechatType(code)
        }

        fun getWePaySwitch() {
            LocationNetworkUtil.sendPostSecret(
                "https://pay-server.example/usercenter/payment/PosiPayment",
                mapOf("user_package" to BaseConstant.context.packageName,
                    "version" to BaseConstant.versionName),
                {
                    try {
                        val json = JsonParser.parseString(it)
                        // Only a response code of 200 updates the LiveData and the cache. Any
                        // other code, a missing field or a request failure just logs, leaving the
                        // previous value in place.
                        if (json.asJsonObject.get("code").asInt == 200) {
                            val type = json.asJsonObject.get("data").asJsonObject.get("pay_type").asInt
                            initWechatType(type)
                            // The code is persisted after the LiveData is set, so the init block
                            // can restore it on the next start.
                            SPUtil.getInstance().putInt(WECHAT_TYPE_KEY,type)
                        } else {
                            iLog("获取微信支付类型失败")
                        }
                    } catch (e: Exception) {
                        iLog("获取微信支付类型失败")
                        e.printStackTrace()
                    }
                }, { iLog("获取微信支付类型失败") })
        }
    }


}
