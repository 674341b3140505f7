/*
 * Wraps three account requests: sending a verification code, binding a mobile number, and
 * one-click login with a token. Each sends form fields through LocationNetworkUtil.sendPostSecret
 * and parses the reply as JSON with "code" and "msg". A code of 200 counts as success, and any
 * other code passes "msg" to failAction. A reply that fails to parse, or lacks a field, gives a
 * fixed failure message. The bind and login requests also send app and device details, and on
 * success store the reply's "data" through UserInfo2.updateUserInfo before calling successAction.
 */
package com.renlalio.baselibrary.model

import android.provider.Settings
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class LoginViewModel : ViewModel() {
    fun getVerifyCode(userId : String, phoneNumber : String, successAction : () -> Unit, failAction : (String) -> Unit) {
        // Only user_id and mobile are sent; no user data is stored on success.
        LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/position/sendCode", mapOf("user_id" to userId , "mobile" to phoneNumber), {
            iLog(it, "发送验证码")
            try {
                val obj = JSONObject(it)
                val code = obj.getInt("code")
                val msg = obj.getString("msg")
                if (code == 200) {
                    successAction()
                } else {
                    failAction(msg)
                }
            } catch (e : Exception) {
                failAction("发送失败")
            }
        }, {
            iLog(it, "发送验证码")
            failAction("发送失败")
        })
    }

    fun bindMobile(phoneNumber : String, codeKey : String, successAction : () -> Unit, failAction : (String) -> Unit) {
        // user_system is always 1; user_pkg_chn is the app label and user_unique is the device's
        // ANDROID_ID.
        LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/position/bindMobile", mapOf("mobile" to phoneNumber,"code_key" to codeKey, "user_version" to BaseConstant.versionName, "user_platform" to BaseConstant.channel, "user_package" to BaseConstant.context.packageName, "user_system" to 1, "user_pkg_chn" to BaseConstant.context.applicationInfo.loadLabel(BaseConstant.context.packageManager), "user_unique" to Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID)), {
            try {
                val obj = JSONObject(it)
                val code = obj.getInt("code")
                val msg = obj.getString("msg")
                if (code == 200) {
                    // The user info is updated before successAction, so the callback can read the
                    // new data. A missing "data" throws and reports the fixed failure message.
                    val data = obj.getString("data")
                    UserInfo2.updateUserInfo(data)
                    successAction()
                } else {
                    failAction(msg)
                }
            } catch (e : Exception) {
                failAction("绑定失败")
            }
        }, {
            iLog(it)
            failAction("绑定失败")
        })
    }

    fun oneClickLogin(token : String, successAction : () -> Unit, failAction : (String) -> Unit) {
        // Sends the same app and device fields as bindMobile, with the token as ali_token in place
        // of the phone number and code.
        LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/position/keyLogin", mapOf("ali_token" to token, "user_version" to BaseConstant.versionName, "user_platform" to BaseConstant.channel, "user_package" to BaseConstant.context.packageName, "user_system" to 1, "user_pkg_chn" to BaseConstant.context.applicationInfo.loadLabel(BaseConstant.context.packageManager), "user_unique" to Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID)), {

            iLog(it, "阿里云一键登录")
                try {
                    val obj = JSONObject(it)
                    val code = obj.getInt("code")
                    val msg = obj.getString("msg")
                    if (code == 200) {
                        val data = obj.getString("data")
                        UserInfo2.updateUserInfo(data)
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e : Exception) {
                    failAction("登录失败")
                }
        }, {
                iLog(it, "阿里云一键登录")
            // Unlike the other two requests, a transport failure here passes the raw error text to
            // failAction instead of a fixed message.
            failAction(it)
            })
    }
}
