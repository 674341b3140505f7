package com.renlalio.baselibrary.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.BaseConstant
import com.umeng.analytics.MobclickAgent

private const val LOG_TAG = "location"

fun toast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

@JvmName("toastOn")
fun Context.toast(msg: String) = toast(this, msg)

fun Fragment.toast(msg: String) = toast(requireContext(), msg)

fun longToast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

fun iLog(msg: String, tag: String = LOG_TAG) {
    Log.i(tag, msg)
}

fun iLog(obj: Any, msg: String, tag: String) = iLog("${obj.javaClass.simpleName}: $msg", tag)

fun eLog(msg: String, tag: String = LOG_TAG) {
    Log.e(tag, msg)
}

fun eLog(obj: Any, msg: String, tag: String) = eLog("${obj.javaClass.simpleName}: $msg", tag)

/** Hands a click event to the analytics SDK. */
fun clickStatistics(event: String) = MobclickAgent.onEvent(BaseConstant.context, event)

@JvmName("clickStatisticsOf")
fun String.clickStatistics() = clickStatistics(this)

/** The bare digits of a contact's number, a leading 86 country code dropped. */
fun String.formatPhoneNum(): String = filter { it.isDigit() }.let { if (it.length == 13 && it.startsWith("86")) it.substring(2) else it }

/** Asks with [message] first; on yes, requests through the fragment, whose onRequestPermissionsResult gets the answer. */
fun requestPermission(fragment: Fragment, permissions: Array<String>, message: String, requestCode: Int) {
    AlertDialog.Builder(fragment.requireContext())
        .setMessage(message)
        .setPositiveButton("确定") { _, _ ->
            @Suppress("DEPRECATION") fragment.requestPermissions(permissions, requestCode)
        }
        .setNegativeButton("取消") { _, _ -> }
        .show()
}

@JvmName("requestPermissionOf")
fun Fragment.requestPermission(permissions: Array<String>, message: String, requestCode: Int) =
    requestPermission(this, permissions, message, requestCode)

@JvmName("dp2PxInt")
fun Float.dp2Px(): Int = dp2Px(this).toInt()

fun dp2Px(dp: Float): Float = dp * BaseConstant.context.resources.displayMetrics.density
