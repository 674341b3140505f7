/*
 * Wraps two POST calls, fetching a share link and deleting an account, so that results come back
 * through the caller's success and failure callbacks. Each call keeps its pending StringRequest in
 * a field. Starting the same call again cancels the earlier request, and onCleared cancels both.
 * Responses are parsed as JSON, and only a code of 200 counts as success.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class MyViewModel : ViewModel() {
    /**
     * Holds the pending share-link request, or null, so it can be cancelled later.
     */
    private var shareLink: StringRequest? = null
    private var deleteAccount: StringRequest? = null
    /**
     * Cancelling the pending requests stops Volley from delivering their responses after this
     * ViewModel is gone.
     */
    override fun onCleared() {
        super.onCleared()
        shareLink?.cancel()
        deleteAccount?.cancel()
    }

    fun requestShareLink(
        successAction: (String) -> Unit,
        failAction: (String) -> Unit
    ) {
        // Cancels any earlier share-link request, so only the newest one reaches the callbacks.
        shareLink?.cancel()
        shareLink = LocationNetworkUtil.sendPost(
            "https://api.example/usercenter/position/getShareUrl",
            mapOf(
                "user_type" to 2
            ),
            {
                iLog(it, "获得链接")
                try {
                    val json = JSONObject(it)
                    val message = json.getString("msg")
                    val code = json.getInt("code")
                    if (code == 200) {
                        val data = json.getJSONObject("data")
                        val url = data.getString("down_url")
                        val title = data.getString("title")
                        val content = data.getString("content")
                        // The URL follows the content with no separator, e.g. title "A", content
                        // "B", url "u" give "A\n\nBu".
                        val text = "$title\n\n$content$url"
                        successAction(text)
                    } else {
                        failAction(message)
                    }
                } catch (exception: Exception) {
                    failAction("获得链接失败")
                    exception.printStackTrace()
                }
            },
            {
                // On a network error the caller gets a fixed message rather than the error itself.
                failAction("获得链接")
                eLog(it, "获得链接")
            }
        )
    }

    fun requestDeleteAccount(
        userId: Int,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        deleteAccount?.cancel()
        deleteAccount = LocationNetworkUtil.sendPostSecret(
            "https://api.example/usercenter/position/logout",
            mapOf(
                "user_id" to userId
            ),
            {
                iLog(it, "注销")
                try {
                    val json = JSONObject(it)
                    val message = json.getString("msg")
                    val code = json.getInt("code")
                    if (code == 200) {
                        // If successAction throws, the catch below reports failure and
                        // UserInfo2.logOut() is skipped.
                        successAction()
                        UserInfo2.logOut()
                    } else {
                        failAction(message)
                    }
                } catch (exception: Exception) {
                    failAction("注销失败")
                    exception.printStackTrace()
                }
            },
            {
                failAction("注销失败")
                eLog(it, "注销")
            }
        )
    }
}
