package com.renlalio.baselibrary.bean

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renlalio.baselibrary.utils.SPUtil

/**
 * The logged-in user, as the backend answers it in `data`. It is kept in SPUtil across restarts
 * and published to observers; null means logged out.
 */
class UserInfo2(
    val user_id: Int = 0,
    val user_mobile: String? = null
) {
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

        fun logOut() {
            SPUtil.getInstance().putString(USER_INFO_KEY, "")
            liveData.value = null
        }
    }
}
