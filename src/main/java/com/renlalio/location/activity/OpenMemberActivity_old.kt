/*
 * Runs a membership purchase screen. Plans from OpenMemberViewModel are stored in vipList and
 * drawn as selectable rows, and the chosen row is tracked in vipIndex. Tapping the WeChat or
 * Alipay row selects that payment type and at once starts paying for the selected plan. The
 * payment goes through LakalaPay or through the view model, depending on the shared weChatPayType.
 * Every success path sets isAsk and shows successDialog. While isAsk is false, the overridden
 * finish shows a leave dialog instead of closing.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.forEach
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.twx.location.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.LakalaPay
import com.renlalio.location.model.OpenMemberViewModel
import org.json.JSONObject
import java.text.NumberFormat

class OpenMemberActivity_old : AppCompatActivity(R.layout.activity_open_member) {

    /**
     * Index into vipList of the selected plan. It is reset to 0 whenever a non-empty plan list
     * arrives, and its observer redraws the row selection.
     */
    private val vipIndex: MutableLiveData<Int> = MutableLiveData(0)
    private var currentInfo: UserInfo2? = null
    /**
     * Holds one default-constructed VipList until getVipList delivers a list. Each new value
     * rebuilds every plan row.
     */
    private val vipList = MutableLiveData(
        listOf(
            OpenMemberActivity.VipList()
        )
    )
    /**
     * Once true, finish closes straight away. Payment success, trial success and dismissing either
     * leave dialog set it.
     */
    private var isAsk = false
    private var payType = OpenMemberActivity.PayType.ali


    private val openMemberViewModel: OpenMemberViewModel by lazy {
        ViewModelProvider(this@OpenMemberActivity_old).get(OpenMemberViewModel::class.java)
    }
    private val loadingDialog by lazy {
        LoadingDialog(this@OpenMemberActivity_old).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }
    private val successDialog: Dialog by lazy {
        Dialog(this@OpenMemberActivity_old).apply {
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_pay_success)
            findViewById<View>(R.id.ok).setOnClickListener {
                dismiss()
                // Calls the superclass finish directly, so the leave prompt in the overridden
                // finish is skipped.
                super@OpenMemberActivity_old.finish()
            }
            setOnShowListener {
                val index = vipIndex.value ?: 0
                vipList.value?.get(index)?.let {
                    val price = it.now_price
                }
                JSONObject()
            }
        }
    }
    private val payTipDialog by lazy {
        PayTipDialog(this@OpenMemberActivity_old, PayTipDialog.PayTipType.leave).apply {
            // Dismissing the tip counts as having asked, so the next finish closes the screen.
            setOnDismissListener {
                isAsk = true
            }
        }
    }
    private val numberFormat: NumberFormat by lazy { NumberFormat.getInstance() }

    /**
     * Clears the selected state on both payment rows, then selects only the row that matches type.
     */
    private fun setPayType(type: OpenMemberActivity.PayType) {
        payType = type
        listOf<LinearLayout?>(
            findViewById<LinearLayout>(R.id.wechat),
            findViewById<LinearLayout?>(R.id.alipay)
        ).forEach {
            it?.isSelected = false
        }
        when (type) {
            OpenMemberActivity.PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            OpenMemberActivity.PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }?.isSelected = true
    }

    private var lakalaPay: LakalaPay<UserInfo2>? = null
    /**
     * Caches the instance. When no user is logged in it returns null and caches nothing, so a
     * later call tries to build it again.
     */
    private fun getLakalaPay(): LakalaPay<UserInfo2>? {
        if (lakalaPay != null) {
            return lakalaPay
        }
        val user = UserInfo2.userInfo
        if (user == null) {
            lakalaPay = null
        } else {
            lakalaPay = LakalaPay(this, user).apply {
                setPaySuccessCall {
                    isAsk = true
                    successDialog.show()
                }
            }
        }
        return lakalaPay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs the page visit before the activity is set up.
        clickStatistics("30000_recharge_page")
        super.onCreate(savedInstanceState)
        currentInfo = UserInfo2.userInfo
        // A null user opens the login screen. Any other value replaces currentInfo, but the plan
        // request below only reads currentInfo once, during onCreate.
        UserInfo2.observe(this@OpenMemberActivity_old) {
            if (it == null) {
                startActivity(Intent(this@OpenMemberActivity_old, PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        }
        // Marks the default payment type, which is ali, as selected in the UI before any listener
        // runs.
        when (payType) {
            OpenMemberActivity.PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            OpenMemberActivity.PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }?.isSelected = true
        initListener()
        // Each new list removes all rows and inflates one row per plan. Each row's click stores
        // its own position in vipIndex.
        vipList.observe(this@OpenMemberActivity_old) { plans ->
            findViewById<LinearLayout>(R.id.vipListView).removeAllViews()
            plans.forEachIndexed { index, item ->
                LayoutInflater.from(this).inflate(
                    R.layout.item_vip_list, findViewById<LinearLayout>(R.id.vipListView), false
                ).apply {
                    findViewById<TextView>(R.id.des).text =
                        item.describe
                    // Shows dayPrice formatted with the default-locale NumberFormat, while the old
                    // field shows now_price unformatted.
                    findViewById<TextView>(R.id.now).text =
                        "￥${numberFormat.format(item.dayPrice)}/天"
                    findViewById<TextView>(R.id.old).text = "￥${item.now_price}"
                    // Rows whose expire is above 2000 get a fixed highlight label. All other rows
                    // get an empty label.
                    findViewById<TextView>(R.id.day).text =
                        if (item.expire > 2000) "强力推荐" else ""
                    setOnClickListener {
                        vipIndex.value = index
                    }
                }.also { findViewById<LinearLayout>(R.id.vipListView).addView(it) }
            }
            // Setting 0 triggers the vipIndex observer, so the first row is highlighted after
            // every rebuild. For example, after a three-plan list arrives, row 0 is selected and
            // the permanent-plan statistic is logged.
            if (plans.isNotEmpty()) {
                vipIndex.value = 0
            }
        }
        vipIndex.observe(this@OpenMemberActivity_old) {
            findViewById<LinearLayout>(R.id.vipListView).forEach { it.isSelected = false }
            // Only the upper bound is checked. An index of 5 with three rows leaves every row
            // unselected.
            if (findViewById<LinearLayout>(R.id.vipListView).childCount > (it ?: 0)) {
                findViewById<LinearLayout>(R.id.vipListView).getChildAt(it).apply {
                    isSelected = true
                }
            }
            // Indexes 0 to 3 each log their own plan statistic. Any other index logs nothing.
            when (it) {
                0 -> clickStatistics("30004_click_permanent")
                1 -> clickStatistics("30001_click_12months")
                2 -> clickStatistics("30002_click_6months")
                3 -> clickStatistics("30003_click_1months")
            }
        }
        // The tipDowning banner is shown only when the channel is "_vivo" and freeuseSwitch is on.
        if (BaseConstant.channel == "_vivo" && PagerEnum.freeuseSwitch) {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility =
                View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }
        // The loading dialog stays up until the success or failure callback dismisses it. On
        // failure, vipList keeps its previous value.
        loadingDialog.show()
        openMemberViewModel.getVipList(currentInfo?.user_id ?: 111, {
            vipList.value = it
            loadingDialog.dismiss()
        }, {
            loadingDialog.dismiss()
        })
        // If WeChat pay is turned off, the WeChat row is hidden and the payment type is forced to
        // Alipay.
        OpenMemberViewModel.getWePaySwitch()
        OpenMemberViewModel.weChatPayType.observe(this@OpenMemberActivity_old) {
            if (it == OpenMemberViewModel.WeChatType.not) {
                findViewById<LinearLayout>(R.id.wechat).visibility = View.GONE
                setPayType(OpenMemberActivity.PayType.ali)
            } else {
                findViewById<LinearLayout>(R.id.wechat).visibility = View.VISIBLE
            }
        }
    }

    private fun initListener() {
        // On trial success, isAsk is set first, so finish closes the screen without a prompt.
        findViewById<TextView>(R.id.tryUse).visibility =
            if (PagerEnum.freetrialSwitch.state) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tryUse).setOnClickListener {
            PagerEnum.tryTrial { success, _ ->
                if (success == true) {
                    isAsk = true
                    finish()
                }
            }
        }
        findViewById<ImageView>(R.id.closeTip).setOnClickListener {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            setPayType(OpenMemberActivity.PayType.wx)
            // Selecting a payment row also starts the payment right away. There is no separate
            // confirm step.
            startPay(OpenMemberActivity.PayType.wx)
            clickStatistics("30005_wechatpay_click")
        }
        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            setPayType(OpenMemberActivity.PayType.ali)
            startPay(OpenMemberActivity.PayType.ali)
            clickStatistics("30006_alipay_click")
        }
        // wechatPayResult is static LiveData. It is reset to false after the success dialog is
        // shown, so a later observer does not replay the success.
        WXPayEntryActivity.wechatPayResult.observe(this@OpenMemberActivity_old) {
            if (it == true) {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.wechatPayResult.value = false
            }
        }
    }

    /**
     * Pays for the plan at vipIndex. When paying by WeChat with the lakala type, it goes through
     * LakalaPay and does nothing if no user is logged in. Otherwise payByWxOrAli handles it,
     * showing the success dialog or toasting the error message.
     */
    private fun startPay(payType: OpenMemberActivity.PayType) {
        val index = vipIndex.value ?: 0
        vipList.value?.getOrNull(index)?.also {
            val payBean = openMemberViewModel.getPayBean(this@OpenMemberActivity_old, it, payType)
            if (payType == OpenMemberActivity.PayType.wx && OpenMemberViewModel.weChatPayType.value == OpenMemberViewModel.WeChatType.lakala) {
                getLakalaPay()?.startWxPay(payBean) {}
            } else {

                openMemberViewModel.payByWxOrAli(payBean, payType, this@OpenMemberActivity_old, {
                    isAsk = true
                    successDialog.show()
                }) {
                    this.toast(it)
                }

            }
        } ?: run {
            // Reached when the plan list is null or has no plan at the selected index.
            this.toast("服务异常")
            return
        }
    }

    /**
     * While isAsk is false, it logs the back action and shows payTipDialog if alertSwitch is on.
     * Otherwise it builds a new retention dialog on each call.
     */
    override fun finish() {
        if (!isAsk) {
            clickStatistics("30010_callback")
            if (PagerEnum.alertSwitch.state) {
                payTipDialog.show()
            } else {
                Dialog(this).apply {
                    window?.decorView?.setPadding(0, 0, 0, 0)
                    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                    window?.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    )
                    setContentView(R.layout.dialog_open_member)
                    findViewById<View>(R.id.cancel_action).setOnClickListener {
                        clickStatistics("30011_callback_exit")
                        // This refers to the activity's superclass finish, so leaving from this
                        // dialog closes the screen without asking again.
                        super.finish()
                    }
                    findViewById<View>(R.id.confirm).setOnClickListener {
                        clickStatistics("30012_callback_opening")
                        // Dismissing the dialog sets isAsk through the listener below, so the next
                        // finish closes the screen.
                        dismiss()
                    }
                    setOnDismissListener {
                        isAsk = true
                    }
                }.show()
            }
        } else super.finish()
    }


}
