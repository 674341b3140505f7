/*
 * Runs a phone-number login screen: the user requests an SMS code, then sends the number and code
 * to LoginViewModel.bindMobile, or takes the one-click login path instead. Each button listener
 * validates input, shows the shared loading dialog, logs a click statistic and passes success and
 * failure lambdas that dismiss the dialog and update the views. A UserInfo2 observer finishes the
 * activity whenever it sees non-null user info. The user's consent to the agreements is held only
 * in the protocol view's selected flag, which the login button checks before anything is sent.
 */
package com.renlalio.baselibrary.ui

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.toast
import kotlin.concurrent.thread

class PhoneLoginActivity : AppCompatActivity(R.layout.activity_phone_number_login_base) {

    private val loginViewModel by lazy { ViewModelProvider(this)[LoginViewModel::class.java] }

    /**
     * Read once when the activity is constructed, so later UserInfo2 changes are not reflected
     * here; a null id is sent to getVerifyCode as an empty string.
     */
    private val userId = UserInfo2.getUserInfo()?.user_id

    private val oneClickLogin by lazy { OneClickLogin(this) }
    /**
     * Lazily created as a single instance, so the code request and the login request show and
     * dismiss the same dialog.
     */
    private val loadingDialog by lazy { LoadingDialog(this).apply { setTitleText("请稍后...") } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColor(android.R.color.transparent)
            .init()
        UserInfo2.observe(this) {
            if (it != null) finish()
        }
        // Joins the prefix, the two clickable segments and the joining word into one line; each
        // span runs from 0 to the segment's length, covering the whole bracketed title.
        val agreementSb = SpannableStringBuilder().append(SpannableString("登录即同意"))
        val agreement = SpannableString("《用户协议》").apply {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(
                        AgreementContentActivity.getIntent(
                            this@PhoneLoginActivity,
                            AgreementType.fuwu,

                            )
                    )

                }
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val privacyPolicy = SpannableString("《隐私政策》").apply {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.gotoPrivacyPolicy(this@PhoneLoginActivity)
                }
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.agreement).apply {
            text = agreementSb.append(agreement).append("和").append(privacyPolicy)
            // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan
            // onClick handlers.
            movementMethod = LinkMovementMethod.getInstance()
        }

        initListener()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.protocol).setOnClickListener {
            // Each tap flips the selected state, so the row acts as the agreement checkbox; it
            // starts unselected.
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.oneLogin).setOnClickListener {
            oneClickLogin.getLoginToken()
            clickStatistics("10011_sms_quick_login_click")
        }
        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // Only the length is checked, so any 11 characters pass; a 10-digit entry such as
            // 1380013800 is rejected with a toast.
            if (phoneNumber.length != 11) {
                toast(this, "请输入11位的手机号")
                return@setOnClickListener
            }
            // The button is disabled before the request so it cannot send twice; the failure
            // lambda or the end of the countdown enables it again.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            clickStatistics("10005_get_sms_code_click")
            loginViewModel.getVerifyCode(userId?.toString() ?: "", phoneNumber, {
                toast(this, "验证码已成功发送到你的手机上")
                clickStatistics("10006_get_sms_code_success")
                loadingDialog.dismiss()
                // A background thread updates the label once per second, posting each change to
                // the UI thread: it shows 30s, then 29s, and so on down to 1s. After about 30
                // seconds it restores the original label and enables the button.
                thread {
                    for (i in 30 downTo 1) {
                        runOnUiThread {
                            findViewById<TextView>(R.id.getVerifyCode).text = "${i}s后重新获取"
                        }
                        Thread.sleep(1000)
                    }
                    runOnUiThread {
                        findViewById<TextView>(R.id.getVerifyCode).apply {
                            isEnabled = true
                            text = "获取验证码"
                        }
                    }
                }
            }, {
                clickStatistics("10007_get_sms_code_failed")
                loadingDialog.dismiss()
                findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                toast(this, "验证码发送失败，$it")
            })
        }
        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            // The checks run in a fixed order: consent, then phone length, then a non-blank code.
            // Each one stops at the first failure with a toast, and the loading dialog appears
            // only after all three pass.
            if (!findViewById<LinearLayout>(R.id.protocol).isSelected) {
                toast(this, "请先同意用户协议")
                return@setOnClickListener
            }
            val userPhoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            if (userPhoneNumber.length != 11) {
                toast(this, "请输入11位的手机号")
                return@setOnClickListener
            }
            val verifyCode = findViewById<EditText>(R.id.inputVerifyCode).text.toString()
            if (verifyCode.isBlank()) {
                toast(this, "请输入验证码")
                return@setOnClickListener
            }
            loadingDialog.show()
            clickStatistics("10008_sms_login_click")
            loginViewModel.bindMobile(userPhoneNumber, verifyCode, {
                clickStatistics("10009_sms_login_success")
                loadingDialog.dismiss()
                // Success closes the screen directly.
                finish()
            }, {
                clickStatistics("10010_sms_login_failed")
                loadingDialog.dismiss()
                toast(this, it)
            })
        }
    }
}
