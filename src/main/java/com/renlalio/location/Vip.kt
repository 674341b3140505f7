package com.renlalio.location

import android.app.Activity
import android.content.Intent
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.OpenMemberActivity

/** Opens the membership page. */
fun openVip(activity: Activity) = activity.startActivity(Intent(activity, OpenMemberActivity::class.java))

/** Runs [action] for a user with VIP equity; anyone else is sent to the membership page. */
fun Activity.vipFun(action: () -> Unit) = if (UserInfo2.isVipEquity()) action() else openVip(this)
