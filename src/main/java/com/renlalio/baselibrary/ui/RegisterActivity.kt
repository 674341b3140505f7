/*
 * Drives one phone-number form that either registers an account or resets a password, depending on
 * a string extra set through getIntent. One text watcher on the three inputs toggles the selected
 * state of the code button and the submit button, and their click handlers check that state before
 * calling the RegisterLogin helper. A successful code request disables the code button and starts
 * a 60-second countdown on the shared Timer. A successful register or reset saves the phone number
 * and then logs in, returning LOGIN_SUCCESS to the caller.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.RegisterLogin
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_register.*

import org.json.JSONObject

class RegisterActivity : AppCompatActivity(R.layout.activity_register) {

    private var registerLogin: RegisterLogin? = null
    /**
     * Holds the running countdown and is non-null only while one runs, so a second successful
     * request does not start a parallel countdown.
     */
    var timerTask:TimerTask?=null
    /**
     * Read once on first use. A missing extra falls back to register mode, so an Intent built
     * without getIntent opens the registration form.
     */
    private val flag: String by lazy {
        intent?.getStringExtra(FLAG_KEY) ?: "register"
    }

    companion object {
        const val FLAG_REGISTER = "register"
        const val FLAG_PASSWORD = "password"
        const val LOGIN_SUCCESS = 201
        private const val FLAG_KEY = "flag_key"

        /**
         * Rejects any flag other than the two constants with IllegalArgumentException before it is
         * stored, so Intents built here only carry a known mode.
         */
        fun getIntent(context: Context, flag: String): Intent {
            val intent = Intent(context, RegisterActivity::class.java)
            if (flag != FLAG_PASSWORD && flag != FLAG_REGISTER)
                throw IllegalArgumentException("flag只能取“register”和“password”")
            intent.putExtra(FLAG_KEY, flag)
            return intent
        }
    }

    /**
     * One Timer per activity. onDestroy cancels it so its background thread stops with the screen.
     */
    var timer:Timer= Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .init()

        // A flag that matches neither constant leaves the layout's default title.
        if (flag == FLAG_REGISTER) {
            titleText.text = "注册账号"
        } else if (flag == FLAG_PASSWORD) {
            titleText.text = "找回密码"
        }

        goBack.setOnClickListener {
            finish()
        }

        //根据输入内容更新按钮的选中状态
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // All three fields share this watcher, so each edit re-reads every field, not just s.
            // For example, typing the 11th digit selects the code button, while the submit button
            // is selected only when no field is blank.
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                verification.isSelected = userNameEdit.text.length == 11

                sign.isSelected =
                    userNameEdit.text.isNotBlank() && verificationEdit.text.isNotBlank()
                            && passwordEdit.text.isNotBlank()
            }
        }

        userNameEdit.addTextChangedListener(watcher)
        verificationEdit.addTextChangedListener(watcher)
        passwordEdit.addTextChangedListener(watcher)



        //获取验证码
        verification.setOnClickListener {
            val phoneNum = userNameEdit.text.toString()
            // isSelected reflects the watcher's 11-character rule, so an empty number and a
            // wrong-length number get different messages.
            if (!it.isSelected) {//手机号为空或无效的情况
                if (phoneNum.isEmpty()) {
                    toast("请先输入手机号，再获取验证码")
                } else {
                    toast("请输入正确的手机号")
                }
                return@setOnClickListener
            }
            // The button is disabled only during the countdown, so this blocks repeat requests
            // until the 60 seconds end.
            if (!it.isEnabled) {//予以提示信息
                toast("请等满60s后再试")
                return@setOnClickListener
            }
            requestVerification(phoneNum, verification)
        }



        //注册或提交新密码
        sign.setOnClickListener {
            val phoneNum = userNameEdit.text.toString()
            val verificationCode = verificationEdit.text.toString()
            val password = passwordEdit.text.toString()
            // Checks the fields again because the click listener runs whether or not the button is
            // selected.
            if(phoneNum.length!=11){
                toast(this,"手机号格式错误")
                return@setOnClickListener
            }
            if (verificationCode.isBlank()){
                toast(this,"验证码不能为空")
                return@setOnClickListener
            }
            if (password.isBlank()){
                toast(this,"密码不能为空")
                return@setOnClickListener
            }

            if (this.flag == FLAG_PASSWORD) {//找回密码的操作请求
                retrievePassword(phoneNum, password, verificationCode)
            } else if (this.flag == FLAG_REGISTER) {//注册
                register(phoneNum, password, verificationCode)
            }
        }

        registerLogin = RegisterLogin(this)
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }


    //请求验证码
    private fun requestVerification(phoneNum: String, textView: TextView) {
        val loadingDialog = LoadingDialog(this)
            .setCancelable(false)
            .setTitleText("请稍后...")
        loadingDialog.show()
        // The dialog cannot be cancelled and is dismissed in both callbacks, so the user waits for
        // the request to end. Only ret 200 and 700 have branches; any other code just closes the
        // dialog.
        registerLogin?.requestVerificationCode(phoneNum, {
            loadingDialog.dismiss()
            when (it.ret) {
                200 -> {
                    toast(this, "发送成功")
                    textView.isEnabled = false
                    if (timerTask == null) {
                        timerTask = object : TimerTask() {
                            // t starts at 60 and is decremented before display, so the first tick
                            // shows 59s and the 60th tick restores the label and re-enables the
                            // button.
                            var t = 60

                            override fun run() {
                                // TimerTask runs on the timer's background thread, so view changes
                                // are posted to the UI thread.
                                runOnUiThread {
                                    t -= 1
                                    textView.text = "${t}s"
                                    if (t == 0) {
                                        textView.text = "获取验证码"
                                        textView.isEnabled = true
                                        cancel()
                                        // Clearing the field lets the next successful request
                                        // schedule a fresh task.
                                        timerTask = null
                                    }
                                }
                            }
                        }
                        // A delay of 0 makes the first tick run at once, then once every 1000 ms.
                        timer.schedule(timerTask, 0L,1000)
                    }
                }

                700 -> {
                    toast(this, "号码已被注册")
                }
            }
        }, {
            loadingDialog.dismiss()
            toast(this, it)
        })
    }

    //注册
    private fun register(phoneNum: String, password: String, code: String) {
        registerLogin?.registerPhone(
            phoneNum,
            password,
            code,
            {
                // The success body is parsed as JSON. getInt and getString throw if "ret" or "msg"
                // is missing.
                val json = JSONObject(it)
                when (json.getInt("ret")) {
                    200 -> {
                        toast(this, "注册成功")
                        // The phone number is saved under phone_number_k before the login call.
                        SPUtil.getInstance()
                            .putString("phone_number_k", phoneNum)
                        login(phoneNum, password)
                    }

                    else -> {
                        val msg = json.getString("msg")
                        toast(this, msg)
                    }
                }
            },
            {
                toast(this, it)
            }
        )
    }


    //找回密码
    private fun retrievePassword(phoneNum: String, password: String, code: String) {
        registerLogin?.modifyPassword(phoneNum, password, code, {
            val json=JSONObject(it)
            // Only ret 200 leads to saving the number and logging in.
            when (json.getInt("ret")) {
                200 -> {
                    toast(this, "修改密码成功")
                    SPUtil.getInstance()
                        .putString("phone_number_k", phoneNum)
                    login(phoneNum,password)
                }
            }
        }, {
            toast(this, it)
        })
    }

    //登录
    private fun login(phoneNum: String, password: String) {
        registerLogin?.loginPhone(phoneNum, password, {
            toast(this, "登录成功")
            // setResult comes before finish so the calling activity receives LOGIN_SUCCESS.
            setResult(LOGIN_SUCCESS)
            finish()
        }, {
            iLog(msg = it, tag = "登录")
            toast(this, it)
        })
    }


}
