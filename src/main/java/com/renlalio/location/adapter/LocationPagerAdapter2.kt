package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.fragment.LocationFragment

/** The map tab's cards: one a user (the own card first), then a card for adding friends. */
class LocationPagerAdapter2(private var data: List<UserBean>) : RecyclerView.Adapter<LocationPagerAdapter2.Card>() {
    class Card(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.cardTitle)
        val switcher: ViewSwitcher = view.findViewById(R.id.cardSwitcher)
        val place: TextView = view.findViewById(R.id.cardPlace)
        val noPermission: View = view.findViewById(R.id.cardNoPermission)
        val action: TextView = view.findViewById(R.id.cardAction)
    }

    private var toSeeAction: (UserBean) -> Unit = {}
    private var addFriendsAction: () -> Unit = {}
    private var myLocationView: (TextView) -> Unit = {}
    private var notPermissionAction: (ViewSwitcher, View) -> Unit = { _, _ -> }

    fun setData(list: List<UserBean>) {
        data = list
        notifyDataSetChanged()
    }

    fun setToSeeAction(action: (UserBean) -> Unit) { toSeeAction = action }
    fun setAddFriendsAction(action: () -> Unit) { addFriendsAction = action }
    fun setMyLocationView(action: (TextView) -> Unit) { myLocationView = action }
    fun setNotPermissionAction(action: (ViewSwitcher, View) -> Unit) { notPermissionAction = action }

    /** The user of the card at [position]; the add-friends card gives the own entry. */
    fun getCurrentItem(position: Int): UserBean = data.getOrElse(position) { data[0] }

    override fun getItemCount() = data.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Card(LayoutInflater.from(parent.context).inflate(R.layout.item_location_card, parent, false))

    override fun onBindViewHolder(holder: Card, position: Int) {
        if (holder.switcher.currentView != holder.place) holder.switcher.showNext()
        val user = data.getOrNull(position)
        if (user == null) {
            holder.title.text = "添加好友"
            holder.place.text = "邀请好友，互相查看位置"
            holder.action.text = "添加"
            holder.action.setOnClickListener { addFriendsAction() }
            return
        }
        holder.action.text = "查看轨迹"
        holder.action.setOnClickListener { toSeeAction(user) }
        if (position == 0) {
            holder.title.text = "我"
            holder.place.text = "当前位置：${LocationFragment.getLastLocation()?.address ?: user.place_str}"
            myLocationView(holder.place)
            notPermissionAction(holder.switcher, holder.noPermission)
        } else {
            holder.title.text = user.remark
            holder.place.text = "${user.place_str}  ${user.create_time}"
        }
    }
}
