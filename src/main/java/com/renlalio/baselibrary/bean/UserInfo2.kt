package com.renlalio.baselibrary.bean

import android.provider.Settings
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import org.json.JSONObject

/**
 * The logged-in user, as the backend answers it in `data`. It is kept in SPUtil across restarts
 * and published to observers; null means logged out.
 */
class UserInfo2(
    val user_id: Int = 0,
    val user_mobile: String? = null,
    val vip_expire: Long = 0,
    val permanent: Boolean = false,
    val trial_expire: Long = 0
) {
    val isPermanentVip: Boolean get() = permanent

    /** End of the paid membership, epoch ms. */
    val vipExpire: Long get() = vip_expire

    companion object {
        private const val USER_INFO_KEY = "user_info_k"
        private val gson = Gson()
        private val liveData by lazy {
            MutableLiveData(gson.fromJson(SPUtil.getInstance().getString(USER_INFO_KEY), UserInfo2::class.java))
        }

        val userInfoLiveData: LiveData<UserInfo2?> get() = liveData

        @get:JvmName("userInfo")
        val userInfo: UserInfo2? get() = liveData.value

        fun getUserInfo(): UserInfo2? = liveData.value

        /** The current value, null included, goes to the observer at once. */
        fun observe(owner: LifecycleOwner, observer: (UserInfo2?) -> Unit) = liveData.observe(owner) { observer(it) }

        fun updateUserInfo(data: String) {
            SPUtil.getInstance().putString(USER_INFO_KEY, data)
            liveData.value = gson.fromJson(data, UserInfo2::class.java)
        }

        /** A paid membership that has not expired. */
        val isPayVip: Boolean
            get() = userInfo?.run { permanent || vip_expire > System.currentTimeMillis() } ?: false

        /** Paid, or a free trial still running. */
        @get:JvmName("vipEquity")
        val isVipEquity: Boolean get() = isPayVip || PagerEnum.trialExpireTime() > System.currentTimeMillis()

        fun isVipEquity(): Boolean = isVipEquity

        /** Asks the backend again for this device's user and publishes it. */
        fun visitorLogin() {
            val device = Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID)
            LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/position/visitorLogin", mapOf("user_unique" to device), {
                val json = JSONObject(it)
                if (json.getInt("code") == 200) updateUserInfo(json.getString("data"))
            }, { eLog(it, "visitorLogin") })
        }

        fun logOut() {
            SPUtil.getInstance().putString(USER_INFO_KEY, "")
            liveData.value = null
        }
    }
}
