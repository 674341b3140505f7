/*
 * Exercises the membership pages against the backend stub. PayTask's answerPaidForTest flag and a
 * WeChat pay response sent through MMessageActV2 decide the payment outcomes. The open helper logs
 * in and waits until four plan rows are listed and PosiPayment has been posted, so each test that
 * uses it starts from a loaded page. successShown detects the success dialog by its ok view. The
 * tests cover plan listing and selection, Alipay on both pages, an empty plan list, the WeChat
 * route chosen by the backend's payType, the free trial and the prompt shown on leaving.
 */
package com.renlalio.location

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alipay.sdk.app.PayTask
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.OpenMemberActivity_old
import com.renlalio.location.dialog.PayTipDialog
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.twx.location.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class MembershipTest : AppTest() {
    /**
     * Returns the controller rather than the activity, so callers can also drive pause and resume.
     */
    private fun <T : AppCompatActivity> open(type: Class<T>): ActivityController<T> {
        login("13800000001")
        val page = launch(type)
        waitUntil { page.get().findViewById<LinearLayout>(R.id.vipListView).childCount == 4 && backend.posted.contains("PosiPayment") }
        return page
    }

    /**
     * True only when the latest dialog is still showing and has an ok view; a missing or dismissed
     * dialog gives false.
     */
    private fun successShown() = (ShadowDialog.getLatestDialog() as? Dialog)?.takeIf { it.isShowing }?.findViewById<View>(R.id.ok) != null

    /**
     * The first tap ends in a cancelled payment. The flag is set only around the second tap and is
     * reset in finally, so later tests see the default. Two orders are expected, one per tap.
     */
    private fun payByAlipay(page: AppCompatActivity) {
        page.tap(R.id.alipay)
        waitUntil { toast() == "中途取消" }
        assertFalse(successShown())
        PayTask.answerPaidForTest = true
        try {
            page.tap(R.id.alipay)
            waitUntil { successShown() }
        } finally {
            PayTask.answerPaidForTest = false
        }
        assertEquals(2, backend.orders.size)
    }

    @Test
    fun plansAreListedAndSelectable() {
        val page = open(OpenMemberActivity::class.java).get()
        val rows = page.findViewById<LinearLayout>(R.id.vipListView)
        val first = rows.getChildAt(0)
        // The first row is the permanent plan, priced per day and marked as recommended; the
        // second row hides the recommendation badge.
        assertEquals("永久", first.findViewById<TextView>(R.id.des).text.toString())
        assertEquals("￥0.01/天", first.findViewById<TextView>(R.id.now).text.toString())
        assertEquals("强力推荐", first.findViewById<TextView>(R.id.day).text.toString())
        assertEquals("￥0.24/天", rows.getChildAt(1).findViewById<TextView>(R.id.now).text.toString())
        assertEquals(View.GONE, rows.getChildAt(1).findViewById<View>(R.id.tuijian).visibility)
        // Selection is exclusive: the first row starts selected, and clicking the third row moves
        // the selection to it.
        assertTrue(first.isSelected)
        rows.getChildAt(2).performClick()
        assertTrue(rows.getChildAt(2).isSelected)
        assertFalse(first.isSelected)
    }

    @Test
    fun alipay() = payByAlipay(open(OpenMemberActivity::class.java).get())

    @Test
    fun oldPageListsPlansAndPaysByAlipay() = payByAlipay(open(OpenMemberActivity_old::class.java).get())

    @Test
    fun noPlanToPayFor() {
        // With no plans, both pages list no rows, and a pay tap shows a service-error toast.
        backend.plans = emptyList()
        login("13800000001")
        for (type in listOf(OpenMemberActivity::class.java, OpenMemberActivity_old::class.java)) {
            val page = launch(type).get()
            waitUntil { page.findViewById<LinearLayout>(R.id.vipListView).childCount == 0 }
            page.tap(R.id.alipay)
            assertEquals("服务异常", toast())
        }
    }

    @Test
    fun wechatPay() {
        val page = open(OpenMemberActivity::class.java).get()
        // The appid is cleared first so that the wait can detect the value the tap sets.
        WXPayEntryActivity.appid = ""
        page.tap(R.id.wechat)
        waitUntil { WXPayEntryActivity.appid == "wx_location_app" }
        assertTrue(page.findViewById<View>(R.id.wechat).isSelected)

        // A successful PayResp is packed into a bundle and sent to WXPayEntryActivity. Launching
        // the started intent must finish the entry activity at once and make the page show
        // success.
        val bundle = Bundle().also { PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }.toBundle(it) }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            this.bundle = bundle
        })
        // WeChat marks its own intents with this token
        val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        val entry = launch(WXPayEntryActivity::class.java, intent).get()
        assertTrue(entry.isFinishing)
        waitUntil { successShown() }
    }

    @Test
    fun payTypeChoosesTheWechatRoute() {
        // payType 2 selects the lakala route. The wechat tap posts lakalaPayment, and pausing then
        // resuming the page leads to lakalaQuery. Neither a success dialog nor a
        // weixinPaymentAndroid post follows.
        backend.payType = 2
        val lakala = open(OpenMemberActivity::class.java)
        waitUntil { OpenMemberViewModelType() == 2 }
        WXPayEntryActivity.appid = ""
        lakala.get().tap(R.id.wechat)
        waitUntil { backend.posted.contains("lakalaPayment") && WXPayEntryActivity.appid.isNotEmpty() }
        lakala.pause().resume()
        waitUntil { backend.posted.contains("lakalaQuery") }
        assertFalse(successShown())
        assertFalse(backend.posted.contains("weixinPaymentAndroid"))

        // With payType 1 the wechat option is hidden and alipay starts selected.
        backend.payType = 1
        val page = launch(OpenMemberActivity::class.java).get()
        waitUntil { page.findViewById<View>(R.id.wechat).visibility == View.GONE }
        assertTrue(page.findViewById<View>(R.id.alipay).isSelected)
    }

    /**
     * Reads the code of the shared weChatPayType value, or null while it is unset.
     */
    private fun OpenMemberViewModelType() = com.renlalio.location.model.OpenMemberViewModel.weChatPayType.value?.code

    @Test
    fun freeTrial() {
        val page = open(OpenMemberActivity::class.java).get()
        // The trial grants equity but not paid VIP, sets a future trial expiry, and closes the
        // page without a pay tip or a leave prompt.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tryUse).visibility)
        assertFalse(UserInfo2.isVipEquity())
        page.tap(R.id.tryUse)
        waitUntil { page.isFinishing }
        assertTrue(ShadowDialog.getShownDialogs().none { it is PayTipDialog || it.findViewById<View>(R.id.cancel_action) != null })
        assertTrue(UserInfo2.isVipEquity())
        assertFalse(UserInfo2.isPayVip)
        assertTrue(PagerEnum.trialExpireTime() > System.currentTimeMillis())

        // Expiring the trial in the backend and logging in again as a visitor removes the equity.
        // A second trial request is then refused and the page stays open.
        backend.user("13800000001")!!.trialExpire = System.currentTimeMillis() - 1
        UserInfo2.visitorLogin()
        waitUntil { !UserInfo2.isVipEquity() }

        val again = launch(OpenMemberActivity::class.java).get()
        again.tap(R.id.tryUse)
        waitUntil { toast() == "您已试用过" }
        assertFalse(again.isFinishing)
    }

    @Test
    fun leavingAsksOnce() {
        val page = open(OpenMemberActivity::class.java).get()
        // The first finish is held back by a prompt that has cancel_action; only after confirm
        // does a second finish go through. With alert on, PayTipDialog takes its place and is
        // closed with payTipClose.
        page.finish()
        assertFalse(page.isFinishing)
        val ask = ShadowDialog.getLatestDialog()
        assertNotNull(ask.findViewById(R.id.cancel_action))
        ask.findViewById<View>(R.id.confirm).performClick()
        idle()
        page.finish()
        assertTrue(page.isFinishing)

        switches(alert = true)
        val other = launch(OpenMemberActivity::class.java).get()
        other.finish()
        assertTrue(ShadowDialog.getLatestDialog() is PayTipDialog)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.payTipClose).performClick()
        idle()
        other.finish()
        assertTrue(other.isFinishing)
    }
}
