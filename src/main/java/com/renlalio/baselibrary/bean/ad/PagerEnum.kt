package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.toast
import org.json.JSONObject

/**
 * The backend's switches, fetched once at start and kept, and the free trial.
 */
object PagerEnum {
    class Switch(var state: Boolean = false)

    var freeuseSwitch = false
    var payAndFriendsNewSwitch = false
    val alertSwitch = Switch()
    val freetrialSwitch = Switch()

    fun fetch() {
        LocationNetworkUtil.sendPost("https://api.example/usercenter/position/switches",
            mapOf("package" to BaseConstant.context.packageName, "platform" to BaseConstant.channel, "version" to BaseConstant.versionName), {
                val data = JSONObject(it).getJSONObject("data")
                freeuseSwitch = data.getBoolean("freeuse")
                payAndFriendsNewSwitch = data.getBoolean("pay_and_friends_new")
                alertSwitch.state = data.getBoolean("alert")
                freetrialSwitch.state = data.getBoolean("freetrial")
            }, { eLog(it, "switches") })
    }

    /** Asks the backend for the user's free trial; on success the user, with the trial's end, is published. */
    fun tryTrial(callback: (Boolean, String) -> Unit) {
        val user = UserInfo2.userInfo ?: return callback(false, "请先登录")
        LocationNetworkUtil.sendPostSecret("https://pay-server.example/position/charge/tryTrial", mapOf("user_id" to user.user_id), {
            val json = JSONObject(it)
            val msg = json.getString("msg")
            if (json.getInt("code") == 200) {
                UserInfo2.updateUserInfo(json.getString("data"))
                callback(true, msg)
            } else {
                toast(BaseConstant.context, msg)
                callback(false, msg)
            }
        }, { callback(false, it) })
    }

    /** End of the current user's free trial, epoch ms; 0 when there is none. */
    fun trialExpireTime(): Long = UserInfo2.userInfo?.trial_expire ?: 0L
}
