package com.renlalio.baselibrary.utils

import android.app.Activity
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import org.json.JSONObject

/**
 * Registration, password recovery and login with mobile and password. Replies carry `ret`
 * (200 done, 700 number already registered) and `msg`.
 */
class RegisterLogin(private val activity: Activity) {
    class Reply(val ret: Int = 0, val msg: String = "")

    private fun post(path: String, params: Map<String, Any?>, success: (String) -> Unit, fail: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/user/$path", params, success) {
            fail("网络异常，请稍后再试")
        }
    }

    fun requestVerificationCode(phone: String, success: (Reply) -> Unit, fail: (String) -> Unit) =
        post("registerCode", mapOf("mobile" to phone), { success(Gson().fromJson(it, Reply::class.java)) }, fail)

    fun registerPhone(phone: String, password: String, code: String, success: (String) -> Unit, fail: (String) -> Unit) =
        post("register", mapOf("mobile" to phone, "password" to password, "code" to code), success, fail)

    fun modifyPassword(phone: String, password: String, code: String, success: (String) -> Unit, fail: (String) -> Unit) =
        post("modifyPassword", mapOf("mobile" to phone, "password" to password, "code" to code), success, fail)

    fun loginPhone(phone: String, password: String, success: () -> Unit, fail: (String) -> Unit) =
        post("login", mapOf("mobile" to phone, "password" to password), {
            val json = JSONObject(it)
            if (json.getInt("ret") == 200) {
                UserInfo2.updateUserInfo(json.getString("data"))
                success()
            } else {
                fail(json.getString("msg"))
            }
        }, fail)
}
