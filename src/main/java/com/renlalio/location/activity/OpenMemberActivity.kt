/*
 * Shows the VIP purchase page: it loads plans from OpenMemberViewModel into the vipList LiveData,
 * renders them as selectable rows and starts WeChat, Alipay or Lakala payment for the row chosen
 * through vipIndex. Both LiveData observers redraw views, so a new list re-inflates the rows and
 * resets the selection to index 0. The isAsk flag is shared by all paths: successful payment, a
 * successful trial, or dismissing a leave dialog set it, and the overridden finish only closes the
 * page once it is true. Otherwise finish shows a retention dialog.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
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
import java.text.NumberFormat

class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new) {

    /**
     * Starts with one default plan, so the page has a payable entry if the list request fails.
     */
    private val vipList = MutableLiveData<List<VipList>>(listOf(VipList()))
    private val vipIndex = MutableLiveData(0)

    private val openMemberViewModel by lazy {
        ViewModelProvider(this).get(OpenMemberViewModel::class.java)
    }
    /**
     * Not cancelable, so the user cannot dismiss it while the plan request is in flight; both
     * request callbacks dismiss it.
     */
    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }
    private val successDialog by lazy {
        Dialog(this).apply {
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_pay_success)
            findViewById<View>(R.id.ok).setOnClickListener {
                dismiss()
                // Calls the activity's inherited finish, skipping the overridden finish and its
                // leave dialog.
                super.finish()
            }
        }
    }

    /**
     * Limits per-day prices to at most two decimals, e.g. 0.0333 is shown as 0.03.
     */
    private val numberFormat = NumberFormat.getInstance().apply {
        maximumFractionDigits = 2
    }

    enum class PayType(val type: String) {
        ali("ALI"), wx("WX")
    }

    /**
     * The initial value does not run this setter, which is why onCreate marks the Alipay row
     * selected by hand.
     */
    private var payType = PayType.ali
        set(value) {
            field = value
            // Clears both rows first so that only the chosen payment method stays selected.
            arrayOf(
                findViewById<LinearLayout>(R.id.wechat),
                findViewById<LinearLayout>(R.id.alipay)
            ).forEach {
                it?.isSelected = false
            }
            when (value) {
                PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
                PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            }?.isSelected = true
        }
    private var isAsk = false
    /**
     * Once this dialog is dismissed in any way, the next finish call closes the page directly
     * instead of asking again.
     */
    private val payTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.leave).apply {
            setOnDismissListener {
                isAsk = true
            }
        }
    }

    class VipList(
            var now_price:Float = 78f,
            var original_price: Float = 98f,
            var id : Int = 4,
            var name:String = "VIP",
            var describe: String = "终身",
            var expire: Int = 36500
    ){
            /**
             * Spreads the price over the plan length and never goes below 0.01. Example: the
             * defaults give 78 / 36500 ≈ 0.0021, so 0.01 is returned; a plan with 30 and 30 days
             * gives 1.0.
             */
            val dayPrice :Float get(){
                val price = now_price/expire
                if(price<0.01f)
                    return 0.01f
                return price
            }
    }

    private var currentInfo: UserInfo2? = null

    private var lakalaPay: LakalaPay<UserInfo2>? = null

    /**
     * Creates the Lakala helper lazily and caches it. If no user is logged in, it returns null,
     * and the next call tries again.
     */
    private fun getLakalaPay(): LakalaPay<UserInfo2>? {
        //没记录
        if (null == lakalaPay) {
            val userInfo = UserInfo2.getUserInfo()
            //没用户信息
            if (null == userInfo) {
                lakalaPay = null
                //有用户信息
            } else {
                lakalaPay = LakalaPay(this, userInfo)
                //设置支付成功回调
                lakalaPay!!.setPaySuccessCall {
                    isAsk = true
                    successDialog.show()
                }
            }
        }
        return lakalaPay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Recorded before super.onCreate, so the page view is counted even if the layout setup
        // below fails.
        clickStatistics("30000_recharge_page")
        super.onCreate(savedInstanceState)
        //获取信息
        currentInfo = UserInfo2.getUserInfo()
        //用户信息发生变化 回调方法
        UserInfo2.observe(this) {
            //如果用户信息为空 回登陆页
            if (null == it) {
                // The activity is not finished here, so it stays under the login screen.
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            //有用户
            } else {
                //更新
                currentInfo = it
            }
        }
        when (payType) {
            PayType.wx ->
                findViewById<LinearLayout>(R.id.wechat)
            PayType.ali ->
                findViewById<LinearLayout>(R.id.alipay)
        }?.isSelected = true

        initListener()

        vipList.observe(this) { currentVipList ->
            findViewById<LinearLayout>(R.id.vipListView).removeAllViews()
            currentVipList.forEachIndexed { index, vip ->
                val view = LayoutInflater.from(this).inflate(R.layout.item_vip_list_new, findViewById(R.id.vipListView), false)
                view.findViewById<TextView>(R.id.des).text = vip.describe
                // Shows the per-day price from dayPrice; the default lifetime plan shows ￥0.01/天.
                view.findViewById<TextView>(R.id.now).text = "￥${numberFormat.format(vip.dayPrice)}/天"
                view.findViewById<TextView>(R.id.old).text = "￥${vip.now_price}"
                // Plans longer than 2000 days (e.g. the default 36500) get the recommend badge and
                // label; shorter plans hide both.
                view.findViewById<TextView>(R.id.day).text = if(vip.expire>2000) {view.findViewById<View>(R.id.tuijian).visibility = VISIBLE
                    "强力推荐"} else {view.findViewById<View>(R.id.tuijian).visibility = GONE
                    ""}
                view.setOnClickListener {
                    vipIndex.value = index
                }
                findViewById<LinearLayout>(R.id.vipListView).addView(view)
            }
            //如果列表不是空 选择第一个
            if (currentVipList.isNotEmpty()) {
                // Any new list resets the selection to the first row, dropping an earlier pick.
                vipIndex.value = 0
            }
        }

        vipIndex.observe(this) {
            findViewById<LinearLayout>(R.id.vipListView).forEach {
                it.isSelected = false
            }
            // The bound check keeps a stale index from failing when the new list has fewer rows.
            if ((findViewById<LinearLayout>(R.id.vipListView).childCount) > (it ?: 0)) {
                findViewById<LinearLayout>(R.id.vipListView).getChildAt(it).isSelected = true
            }
            // Statistics are keyed by position only, assuming the server order lifetime, 12, 6, 1
            // months; other indexes log nothing.
            when (it) {
                0 -> clickStatistics("30004_click_permanent")
                1 -> clickStatistics("30001_click_12months")
                2 -> clickStatistics("30002_click_6months")
                3 -> clickStatistics("30003_click_1months")
            }
        }
        // The download tip is shown only for the "_vivo" channel when freeuseSwitch is on.
        if (BaseConstant.channel == "_vivo" && PagerEnum.freeuseSwitch) {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = GONE
        }

        // The safe cast yields null for images whose drawable is not an AnimationDrawable, and
        // those are skipped.
        listOf(
            findViewById<ImageView>(R.id.animation1).drawable as? AnimationDrawable,
            findViewById<ImageView>(R.id.animation2).drawable as? AnimationDrawable,
            findViewById<ImageView>(R.id.animation3).drawable as? AnimationDrawable,
            findViewById<ImageView>(R.id.animation4).drawable as? AnimationDrawable
        ).forEach {
            it?.start()
        }

        loadingDialog.show()
        //请求会员列表
        openMemberViewModel.getVipList(
            currentInfo?.user_id ?: 111,
            {
                vipList.value = it
                loadingDialog.dismiss()
            }, {
                // On failure, the single default plan stays in vipList.
                loadingDialog.dismiss()
            })

        //获取微信支付状况
        OpenMemberViewModel.getWePaySwitch()
        //当微信拉卡拉类型改变
        OpenMemberViewModel.weChatPayType.observe(this) {
            //如果被关闭，隐藏微信和拉卡拉通道
            if (it == OpenMemberViewModel.WeChatType.not) {
                // When WeChat is switched off, its row is hidden and the selection is forced back
                // to Alipay, so no hidden method stays selected.
                findViewById<LinearLayout>(R.id.wechat).visibility = GONE
                payType = PayType.ali
            } else {
                findViewById<LinearLayout>(R.id.wechat).visibility = VISIBLE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the same four animations that onCreate started.
        listOf(
            findViewById<ImageView>(R.id.animation1).drawable as? AnimationDrawable,
            findViewById<ImageView>(R.id.animation2).drawable as? AnimationDrawable,
            findViewById<ImageView>(R.id.animation3).drawable as? AnimationDrawable,
            findViewById<ImageView>(R.id.animation4).drawable as? AnimationDrawable
        ).forEach {
            it?.stop()
        }
    }

    /**
     * 初始化按纽等监听
     */
    private fun initListener() {
        findViewById<TextView>(R.id.tryUse).run {
            // The trial button appears only while the free-trial switch is on.
            visibility = if(PagerEnum.freetrialSwitch.state)
                VISIBLE
            else
                GONE
        }

        findViewById<TextView>(R.id.tryUse)
            .setOnClickListener {
                PagerEnum.tryTrial { success, _ ->
                    if (success == true) {
                        // isAsk is set before finish, so a successful trial closes the page
                        // without the leave dialog.
                        isAsk = true
                        finish()
                    }
                }
            }
        //关闭提示
        findViewById<ImageView>(R.id.closeTip).setOnClickListener {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = GONE
        }

        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            // Tapping a method both selects it and starts payment at once; there is no separate
            // pay button.
            payType = PayType.wx
            startPay(PayType.wx)
            clickStatistics("30005_wechatpay_click")
        }
        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            payType = PayType.ali
            startPay(PayType.ali)
            clickStatistics("30006_alipay_click")
        }

        //微信支付结果回调
        WXPayEntryActivity.wechatPayResult.observe(this) {
            if (it == true) {
                isAsk = true
                successDialog.show()
                // The flag is reset because LiveData gives its latest value to every new observer,
                // which would show the success dialog again.
                WXPayEntryActivity.wechatPayResult.value = false
            }
        }
    }

    /**
     * 开始支付
     */
    private fun startPay(payType: PayType) {
        //被选择的下标
        val index = vipIndex.value ?: 0
        //获取会员支付信息
        vipList.value?.getOrNull(index)?.also {
            val payBean = openMemberViewModel.getPayBean(this, it, payType)
            //微信支付 @wechatPayType 微信支付类型 是拉卡拉时
            if ((payType == PayType.wx) && (OpenMemberViewModel.weChatPayType.value == OpenMemberViewModel.WeChatType.lakala)) {
                getLakalaPay()?.startWxPay(payBean) { }
            } else {
                openMemberViewModel.payByWxOrAli(
                    payBean, payType, this, {
                        isAsk = true
                        successDialog.show()
                    }, {
                        toast(this, it)
                    })
            }
        } ?: toast(this, "服务异常")
    }

    override fun finish() {
        if (!isAsk) {
            clickStatistics("30010_callback")
            // With the alert switch on, the shared PayTipDialog is shown; otherwise a new
            // retention dialog is built on each call.
            if(PagerEnum.alertSwitch.state){
                payTipDialog.show()
            }else{
                val dialog = Dialog(this).apply {
                    window?.decorView?.setPadding(0, 0, 0, 0)
                    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                    window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                    setContentView(R.layout.dialog_open_member)
                    findViewById<View>(R.id.cancel_action).setOnClickListener {
                        clickStatistics("30011_callback_exit")
                        // Leaves through the inherited finish, so this dialog's choice is final.
                        super.finish()
                    }
                    findViewById<View>(R.id.confirm).setOnClickListener {
                        clickStatistics("30012_callback_opening")
                        dismiss()
                    }
                    setOnDismissListener {
                        // Any dismissal, including confirm, marks the user as asked, so the next
                        // back press exits.
                        isAsk = true
                    }
                }
                dialog.show()
            }
        } else {
            super.finish()
        }
    }

}
