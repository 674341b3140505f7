package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean

/** The friend list: the user's own row first, a row a friend, and a last row for adding a friend. */
class FriendAdapter(list: List<UserBean>) : RecyclerView.Adapter<FriendAdapter.Row>() {
    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val remark: TextView = view.findViewById(R.id.friendRemark)
        val see: View = view.findViewById(R.id.friendSee)
        val setting: View = view.findViewById(R.id.friendSetting)
        val switcher: ViewSwitcher = view.findViewById(R.id.friendSwitcher)
        val place: TextView = view.findViewById(R.id.friendPlace)
        val noPermission: View = view.findViewById(R.id.friendNoPermission)
        val time: TextView = view.findViewById(R.id.friendTime)
    }

    var data: List<UserBean> = list
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var settingAction: (UserBean) -> Unit = {}
    private var seeAction: (UserBean) -> Unit = {}
    private var addFriendAction: () -> Unit = {}
    private var reRemarksAction: (UserBean) -> Unit = {}
    private var myselfAction: () -> Unit = {}
    private var notPermissionAction: (ViewSwitcher, View) -> Unit = { _, _ -> }

    fun setSettingAction(action: (UserBean) -> Unit) { settingAction = action }
    fun setSeeAction(action: (UserBean) -> Unit) { seeAction = action }
    fun setAddFriendAction(action: () -> Unit) { addFriendAction = action }
    fun setReRemarksAction(action: (UserBean) -> Unit) { reRemarksAction = action }
    fun setMyselfAction(action: () -> Unit) { myselfAction = action }
    fun setNotPermissionAction(action: (ViewSwitcher, View) -> Unit) { notPermissionAction = action }

    fun removeItem(user: UserBean) {
        data = data - user
    }

    fun notifyItemChanged(user: UserBean) {
        val index = data.indexOf(user)
        if (index != -1) notifyItemChanged(index)
    }

    override fun getItemCount() = data.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        if (holder.switcher.currentView != holder.place) holder.switcher.showNext()
        val user = data.getOrNull(position)
        val friend = user != null && position > 0
        holder.see.visibility = if (friend) View.VISIBLE else View.GONE
        holder.setting.visibility = if (friend) View.VISIBLE else View.GONE
        holder.remark.setOnClickListener(null)
        if (user == null) {
            holder.remark.text = "添加好友"
            holder.place.text = "邀请好友，互相查看位置"
            holder.time.text = ""
            holder.itemView.setOnClickListener { addFriendAction() }
            return
        }
        holder.remark.text = user.remark
        holder.place.text = user.place_str
        holder.time.text = user.create_time
        if (friend) {
            holder.itemView.setOnClickListener(null)
            holder.remark.setOnClickListener { reRemarksAction(user) }
            holder.see.setOnClickListener { seeAction(user) }
            holder.setting.setOnClickListener { settingAction(user) }
        } else {
            holder.itemView.setOnClickListener { myselfAction() }
            notPermissionAction(holder.switcher, holder.noPermission)
        }
    }
}
