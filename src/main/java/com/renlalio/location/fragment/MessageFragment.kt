/*
 * Loads the logged-in user's pending invitations from the backend and rebuilds the list rows from
 * them, showing the empty marker when there are none. The list reloads on every resume and
 * whenever UserInfo2.observe reports. Accepting posts the invite id and then reloads, so the
 * accepted row drops out once the server stops listing it.
 */
package com.renlalio.location.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import org.json.JSONObject

/** The messages tab: the friend invitations the user has received, each with a button accepting it. */
class MessageFragment : Fragment(R.layout.fragment_message) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view's lifecycle, so a login or logout redraws the list only while the view
        // exists.
        UserInfo2.observe(viewLifecycleOwner) { loadInvites() }
    }

    override fun onResume() {
        super.onResume()
        loadInvites()
    }

    private fun loadInvites() {
        // With no user logged in, the list is cleared and the empty marker is shown without asking
        // the server.
        val userId = UserInfo2.userInfo?.user_id ?: return showInvites(listOf())
        LocationNetworkUtil.sendPostSecret("https://backend.example/position/notice/inviteList", mapOf("user_id" to userId), {
            val array = JSONObject(it).getJSONArray("data")
            showInvites((0 until array.length()).map { i -> array.getJSONObject(i) })
        }, { toast("获取消息失败") })
    }

    private fun showInvites(invites: List<JSONObject>) {
        // An answer can arrive after the view is gone; in that case nothing is drawn.
        val list = view?.findViewById<LinearLayout>(R.id.messageList) ?: return
        list.removeAllViews()
        requireView().findViewById<View>(R.id.messageEmpty).visibility = if (invites.isEmpty()) View.VISIBLE else View.GONE
        invites.forEach { invite ->
            val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_invite, list, false)
            row.findViewById<TextView>(R.id.inviteText).text = "${invite.getString("mobile")} 请求与你共享位置"
            row.findViewById<View>(R.id.inviteAccept).setOnClickListener { accept(invite.getInt("invite_id")) }
            list.addView(row)
        }
    }

    private fun accept(inviteId: Int) {
        val userId = UserInfo2.userInfo?.user_id ?: return
        LocationNetworkUtil.sendPostSecret("https://backend.example/position/notice/acceptInvite",
            mapOf("user_id" to userId, "invite_id" to inviteId), {
                toast(JSONObject(it).getString("msg"))
                loadInvites()
            }, { toast("添加好友失败") })
    }
}
