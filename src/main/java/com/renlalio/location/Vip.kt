package com.renlalio.location

import android.app.Activity
import android.content.Intent
import com.renlalio.baselibrary.bean.UserInfo2
import androidx.fragment.app.FragmentActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.bean.UserBean

/** Opens the membership page. */
fun openVip(activity: Activity) = activity.startActivity(Intent(activity, OpenMemberActivity::class.java))

/** Runs [action] for a user with VIP equity; anyone else is sent to the membership page. */
fun Activity.vipFun(action: () -> Unit) = if (UserInfo2.isVipEquity()) action() else openVip(this)

/** Opens the track of [user]: the user's own directly, a friend's through [vipFun]. */
fun toSeeFriendTrack(activity: FragmentActivity, user: UserBean) {
    val intent = FriendTrackActivity.getIntent(activity, user.user_id)
    if (user.user_id == UserInfo2.userInfo?.user_id) activity.startActivity(intent)
    else activity.vipFun { activity.startActivity(intent) }
}

@JvmName("toSeeFriendTrackOf")
fun FragmentActivity.toSeeFriendTrack(user: UserBean) = toSeeFriendTrack(this, user)
