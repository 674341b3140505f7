/*
 * Keeps the friend list for the home screen in LiveData, loads it from the server, and sends
 * friend edits: changing a remark, deleting a friend, flipping the "not see" setting, and sending
 * an invite. Each network call keeps its own StringRequest handle, so calling it again cancels the
 * one still pending, and onCleared cancels them all. The list always starts with a shared "myself"
 * entry built once in the companion object. Edit calls report back through successAction or
 * failAction and do not reload the list themselves.
 */
package com.renlalio.location.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.UserBean
import com.renlalio.location.fragment.LocationFragment
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class HomeViewModel : ViewModel() {

    //朋友信息存储
    val userDataModel =
        MutableLiveData<List<UserBean>>(listOf(myselfUserBean))

    //网络请求
    private var friendRequest: StringRequest? = null
    /**
     * Each handle holds the last request of its kind; a new call cancels it first, so at most one
     * request per kind is ever in flight.
     */
    private var reRemarks: StringRequest? = null
    private var delete: StringRequest? = null
    private var notSee: StringRequest? = null
    private var addFriend: StringRequest? = null

    private val gson = Gson()

    /**
     * 获取好友列表
     */
    fun requestFriendData(userId: Int) {
        // Cancelling the earlier list request keeps a slower, older response from overwriting a
        // newer one.
        friendRequest?.cancel()
        friendRequest = LocationNetworkUtil.sendPostSecret("https://backend.example/position/first/friendList",
            mapOf("user_id" to userId),
            {
                iLog(this, it, "好友信息")
                val list = ArrayList<UserBean>()
                // The self entry is always at index 0, so the list has it even if the server
                // returns nothing.
                list.add(myselfUserBean)
                try {
                    val array = JSONObject(it).getJSONArray("data")
                    for (i in 0 until array.length()) {
                        // JSON null items in the array become the string "null" here and are
                        // skipped instead of being parsed.
                        if (array[i].toString() != "null") {
                            list.add(
                                gson.fromJson(
                                    array.getString(i),
                                    UserBean::class.java
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                userDataModel.value = list
            },
            {
                // On a network error the list falls back to only the self entry, dropping any
                // friends shown before.
                userDataModel.value = arrayListOf(myselfUserBean)
                eLog(this, it, "好友信息")
            }
        )
    }

    /**
     * 恢复初始状态
     */
    fun resetData() {
        // The same reset the error path uses, with a fresh list holding only self.
        userDataModel.value = arrayListOf(myselfUserBean)
    }

    /**
     * 修改备注
     */
    fun requestModifyRemarks(
        userId: Int, friendId: Int, newRemarks: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        reRemarks?.cancel()
        reRemarks = LocationNetworkUtil.sendPostSecret("https://backend.example/position/first/updateMark",
            mapOf("user_id" to userId, "fred_id" to friendId, "remark" to newRemarks),
            {
                iLog(this, it, "修改备注")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    // msg is read before the code is checked, so a reply with code 200 but no msg
                    // field throws and ends in failAction.
                    if (json.getInt("code") == 200) successAction() else failAction(msg)
                } catch (e: Exception) {
                    failAction("修改备注失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("修改备注失败")
                eLog(this, it, "修改备注")
            }
        )
    }

    /**
     * 删除好友
     */
    fun requestDeleteFriends(
        userId: Int, friendId: Int,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        delete?.cancel()
        delete = LocationNetworkUtil.sendPostSecret("https://backend.example/position/first/deleFriend",
            mapOf("user_id" to userId, "dele_id" to friendId),
            {
                iLog(this, it, "删除好友")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) successAction() else failAction(msg)
                } catch (e: Exception) {
                    failAction("删除好友失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("删除好友失败")
                eLog(this, it, "删除好友")
            }
        )
    }

    /**
     * 切换“不看他”设置，仅作用于当前好友
     */
    fun requestNotSeeFriends(
        userId: Int, friend: UserBean,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        notSee?.cancel()
        // The current flag is captured once, so the value sent and the local update below both use
        // the same inverse. For example, true sends permissionToInt(false) and sets false on
        // success.
        val friendHavePermission = friend.friendHavePermission()
        val permission = friend.permissionToInt(!friendHavePermission)
        notSee = LocationNetworkUtil.sendPostSecret("https://backend.example/position/first/alterPermit",
            mapOf("user_id" to userId, "fred_id" to friend.user_id, "permit" to permission),
            {
                iLog(this, it, "不看他")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) {
                        // The local flag only changes after the server returns code 200; on any
                        // failure the friend object keeps its old value.
                        friend.permission = !friendHavePermission
                        successAction()
                    } else failAction(msg)
                } catch (e: Exception) {
                    failAction("设置\"不看他\"失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("设置\"不看他\"失败")
                eLog(this, it, "不看他")
            }
        )
    }

    /**
     * 添加好友（发送邀请）
     */
    fun requestAddFriends(
        userId: Int, phoneNumber: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        addFriend?.cancel()
        addFriend = LocationNetworkUtil.sendPostSecret("https://backend.example/position/notice/sendInvite",
            mapOf("user_id" to userId, "fred_phone" to phoneNumber),
            {
                iLog(this, it, "添加好友请求")
                try {
                    val json = JSONObject(it)
                    val msg = json.getString("msg")
                    if (json.getInt("code") == 200) successAction() else failAction(msg)
                } catch (e: Exception) {
                    failAction("发送好友请求失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("发送好友请求失败")
                eLog(this, it, "添加好友请求")
            }
        )
    }

    /**
     * Cancels all five pending requests, so no callback runs after the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        friendRequest?.cancel()
        reRemarks?.cancel()
        delete?.cancel()
        notSee?.cancel()
        addFriend?.cancel()
    }

    companion object {
        //自己定位信息
        val myselfUserBean: UserBean by lazy {
            val myLocation = LocationFragment.getLastLocation()
            val lastLocationTime = LocationFragment.getLastLocationTime()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            val locationTime = dateFormat.format(lastLocationTime)
            UserBean().apply {
                // The observer has no lifecycle owner, so it stays registered and keeps user_id in
                // step with every later user change; a null user sets 0.
                UserInfo2.userInfoLiveData.observeForever { user_id = it?.user_id ?: 0 }
                place_str = myLocation?.address ?: "未知"
                remark = "我自己"
                // With no known location, latitude and longitude both become the string "0".
                latitude = (myLocation?.latitude ?: 0).toString()
                longitude = (myLocation?.longitude ?: 0).toString()
                create_time = locationTime
            }
        }
    }
}
