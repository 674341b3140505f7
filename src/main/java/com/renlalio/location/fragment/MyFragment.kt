/*
 * Profile screen that renders login and VIP state from the UserInfo2 stream and wires each menu
 * row to an activity, sharing, logout or account deletion. Every emission from the observer is
 * cached in userInfo, and the click handlers read that field to decide whether a user is logged
 * in. Two ViewSwitchers flip between VIP and non-VIP panels using an xor of the wanted state
 * against the currently shown child. Account deletion goes through two lazily built dialogs and
 * then a view model request, with a loading dialog shown until a callback returns.
 */
package com.renlalio.location.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.QuestionActivity
import com.renlalio.location.activity.SetPermissionActivity
import com.renlalio.location.activity.SettingActivity
import com.renlalio.location.activity.UseTutorialsActivity
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.openVip
import java.text.SimpleDateFormat
import java.util.Locale

class MyFragment : Fragment(R.layout.fragment_my) {
    /**
     * Last value delivered by the UserInfo2 observer; null is treated as logged out by the logout,
     * login-row and deletion handlers.
     */
    private var userInfo : UserInfo2? = null
    /**
     * Built from requireActivity(), so the instance is scoped to the activity and shared with
     * anything else that requests MyViewModel from it.
     */
    private val myViewModel : MyViewModel by lazy { ViewModelProvider(requireActivity()).get(MyViewModel::class.java) }

    /**
     * Not cancellable, so it stays up while a share or delete request is pending; both the success
     * and failure callbacks dismiss it.
     */
    internal val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(requireContext())
            .setTitleText("请稍后...")
            .setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        // Each emission rewrites every profile widget below; a null value means no one is logged
        // in.
        UserInfo2.observe(viewLifecycleOwner) {
            userInfo = it
            requireView().findViewById<TextView>(R.id.userName).text = it?.user_mobile ?:"点击登录"
            // Flip the switcher only when the shown page doesn't match the paid-VIP state
            if (UserInfo2.isPayVip xor (requireView().findViewById<ViewSwitcher>(R.id.vipSwitcher).currentView== requireView().findViewById<RelativeLayout>(R.id.vipView))) requireView().findViewById<ViewSwitcher>(R.id.vipSwitcher).showNext()
            if (it!=null&&it.isPermanentVip){
                requireView().findViewById<TextView>(R.id.vipGrade).text = "永久VIP"
                requireView().findViewById<TextView>(R.id.vipValidity).text = "永久会员"
            }else {
                requireView().findViewById<TextView>(R.id.vipGrade).text = "会员用户"
                // For non-permanent users the expiry date is shown; with no user, or when
                // vipExpire is null, the current time is formatted instead, so the label shows
                // today's date.
                requireView().findViewById<TextView>(R.id.vipValidity).text = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(it?.vipExpire ?: System.currentTimeMillis())
            }

            requireView().findViewById<TextView>(R.id.userName2).text = it?.user_mobile ?:"点击登录"
            // The tip1 and iv2 hints are visible only while logged out.
            for (hintView in arrayOf<View>(requireView().findViewById(R.id.tip1),requireView().findViewById<ImageView>(R.id.iv2))){
                hintView.visibility = if (it==null) View.VISIBLE else View.GONE
            }

        }
        // A ViewSwitcher holds two children, so this shows notVipFun exactly when the condition
        // holds. Example: on "_ali" with freeuseSwitch on and notVipFun already shown, true xor
        // true is false and nothing flips; if the other child is shown, true xor false is true and
        // showNext brings notVipFun in. This is evaluated once per view creation.
        if ((BaseConstant.channel == "_ali" && PagerEnum.freeuseSwitch) xor (requireView().findViewById<ViewSwitcher>(R.id.notVipSwitch).currentView== requireView().findViewById<RelativeLayout>(R.id.notVipFun))) requireView().findViewById<ViewSwitcher>(R.id.notVipSwitch).showNext()
    }
    override fun onResume() {
        super.onResume()
        // A trial user (equity without payment) is forced onto vipView with a trial label and an
        // expiry time down to the second. Because this runs on every resume, it overwrites the
        // grade and validity text the observer set.
        if (UserInfo2.isVipEquity && !UserInfo2.isPayVip){
            if (requireView().findViewById<ViewSwitcher>(R.id.vipSwitcher).currentView!= requireView().findViewById<RelativeLayout>(R.id.vipView)) requireView().findViewById<ViewSwitcher>(R.id.vipSwitcher).showNext()
            requireView().findViewById<TextView>(R.id.vipGrade).text = "试用会员"
            requireView().findViewById<TextView>(R.id.vipValidity).text = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(PagerEnum.trialExpireTime())
        }
    }
    /**
     * First deletion step: an edge-to-edge, full-width dialog with a transparent background;
     * writeOff opens the confirmation dialog and closes this one.
     */
    private val deleteAccountDialog : Dialog by lazy {
        Dialog(requireContext())
            .apply {
                window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                window?.decorView?.setPadding(0,0,0,0)
                window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)
                setContentView(R.layout.dialog_write_off)
                findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
                findViewById<View>(R.id.writeOff).setOnClickListener {
                    deleteAccountConfirmDialog.show()
                    dismiss()
                }
            }
    }
    /**
     * Second deletion step; the request is sent only when the cached user has a user_id, otherwise
     * the user is asked to log in and the dialog stays open.
     */
    private val deleteAccountConfirmDialog : Dialog by lazy {
        Dialog(requireContext())
            .apply {
                window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                window?.decorView?.setPadding(0,0,0,0)
                window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)
                setContentView(R.layout.dialog_write_off2)
                findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
                findViewById<View>(R.id.writeOff).setOnClickListener {
                    val id = userInfo?.user_id
                    if (id!= null) {
                        loadingDialog.show()
                        // The first lambda handles success and the second handles failure,
                        // receiving a message to toast. The confirmation dialog is dismissed right
                        // after the request starts, without waiting for the result.
                        myViewModel.requestDeleteAccount(id, {
                            loadingDialog.dismiss()
                            toast("注销成功")
                        }) {
                            loadingDialog.dismiss()
                            toast(it)
                        }
                        dismiss()
                    }
                    else toast("请先登录")
                }
            }
    }

    private fun initListener() {
        // Long-pressing the avatar toasts the user id from UserInfo2.userInfo, or empty text when
        // there is none.
        requireView().findViewById<ImageView>(R.id.userHead).setOnLongClickListener {
            toast((UserInfo2.userInfo?.user_id?.toString()?:""))
            true
        }
        requireView().findViewById<RelativeLayout>(R.id.useTutorials).setOnClickListener {
            startActivity(Intent(requireContext(),UseTutorialsActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.setting).setOnClickListener {
            startActivity(Intent(requireContext(),SettingActivity::class.java))
        }
        requireView().findViewById<View>(R.id.openHuiy).setOnClickListener {
            clickStatistics("60002_my_open_vip")
            // If the fragment is no longer attached to an activity, the handler returns without
            // opening anything.
            openVip(activity?:return@setOnClickListener)
        }
        requireView().findViewById<RelativeLayout>(R.id.shareFriend).setOnClickListener {
            clickStatistics("60004_my_share")
            loadingDialog.show()
            // On success, the returned text is passed as the body of a plain-text ACTION_SEND
            // intent.
            myViewModel.requestShareLink({
                loadingDialog.dismiss()
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT, it)
                intent.type = "text/plain"
                startActivity(intent)
            },{
                loadingDialog.dismiss()
                toast(it)
            })
        }
        requireView().findViewById<RelativeLayout>(R.id.question).setOnClickListener {
            clickStatistics("60005_my_qa")
            startActivity(Intent(requireContext(),QuestionActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            clickStatistics("60006_my_customer_service")
            startActivity(Intent(requireContext(),FeedbackActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.permission).setOnClickListener {
            clickStatistics("60007_my_permission_setting")
            startActivity(Intent(requireContext(),SetPermissionActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.deleteAccount).setOnClickListener {
            deleteAccountDialog.show()
        }
        requireView().findViewById<RelativeLayout>(R.id.logout).setOnClickListener {
            clickStatistics("60003_my_exit")
            // Logout needs an observed user; without one, the handler only shows a toast and
            // stops.
            userInfo?:run {
                toast("您还没有登录")
                return@setOnClickListener
            }
            AlertDialog.Builder(requireContext())
                .setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("确定") { _, _ -> UserInfo2.logOut() }
                .setNegativeButton("取消") { _, _ -> }
                .show()
        }
        // Tapping the non-VIP panel runs the same handler as the login row.
        requireView().findViewById<RelativeLayout>(R.id.notVipFun).setOnClickListener {
           requireView().findViewById<LinearLayout>(R.id.loginInfo).performClick()
        }
        requireView().findViewById<LinearLayout>(R.id.loginInfo).setOnClickListener {
            // While logged out, a tap starts one-click login. While logged in, the logout prompt
            // appears only when the phone number is non-empty; a user with an empty or null number
            // is sent to login again.
            userInfo?:run {
                clickStatistics("60001_my_head_login")
                OneClickLogin(requireActivity()).getLoginToken()
                return@setOnClickListener
            }
            // Logged in with a phone number: offer logout; otherwise start login
            userInfo?.user_mobile?.takeIf { it.isNotEmpty()}?.also {
                clickStatistics("60003_my_exit")
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ -> UserInfo2.logOut() }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            }?: run {
                clickStatistics("60001_my_head_login")
                OneClickLogin(requireActivity()).getLoginToken()
            }

        }
    }
}
