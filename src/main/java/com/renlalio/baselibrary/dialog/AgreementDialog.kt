/*
 * Shows a consent dialog for the service agreement and privacy policy and records acceptance in
 * two places: a preferences flag, and a small file under the app's files directory. The file lets
 * getIsAgreement answer in processes other than the main one, where it reads the file instead of
 * the preferences. showDialog runs the caller's action at once if the flag is already set.
 * Otherwise it shows a non-cancelable dialog whose buttons either record consent and run the
 * action, or close the dialog and finish the activity.
 */
package com.renlalio.baselibrary.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.umeng.commonsdk.utils.UMUtils
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.utils.SPUtil
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class AgreementDialog(context : Context) : Dialog(context) {
    companion object {
        /**
         * Preferences key holding the consent flag; it is read and written only in the main
         * process paths below.
         */
        private val AGREEMENT_KEY = "AGREEMENT_KEY"

        fun getIsAgreement(context : Context) : Boolean {
            // In the main process the preferences flag decides; in any other process only the
            // agreement file does.
            return if (UMUtils.isMainProgress(context)) {
                SPUtil.getInstance().getBoolean(AGREEMENT_KEY)
            } else {
                val file = File(context.filesDir, "app_agreement")
                if (file.exists()) {
                    try {
                        DataInputStream(FileInputStream(file)).use {
                            // readBoolean reads a single byte and returns true when it is nonzero,
                            // so the first byte of the text written by agree reads as true. An
                            // empty file throws and falls into the catch below.
                            return it.readBoolean()
                        }
                    } catch (e : Exception) {
                        // an unreadable agreement file counts as not agreed
                    }
                }
                // A missing file or a failed read both mean not agreed.
                false
            }
        }

        /**
         * Creates the file only when it is absent and never rewrites it, so once written it stays
         * as it is.
         */
        private fun agree(context : Context) {
            val file = File(context.filesDir, "app_agreement")
            if (file.parentFile?.exists() != true) {
                file.parentFile?.mkdirs()
            }
            if (!file.exists()) {
                val fileOutputStream = FileOutputStream(file)
                fileOutputStream.use {
                    it.write("true".toByteArray())
                }
            }
        }

        fun showDialog(activity : Activity, agreementAction : () -> Unit) {
            // Already agreed: agree still runs so the file exists for other processes, then the
            // action runs with no dialog.
            if (SPUtil.getInstance().getBoolean(AGREEMENT_KEY)) {
                agree(activity)
                agreementAction()
            } else {
                AgreementDialog(activity).apply {
                    // Not cancelable, so back or an outside tap cannot close it; only the two
                    // buttons can.
                    setCancelable(false)
                    setOnPositiveClick {
                        // Consent is saved to both stores before the action runs, so code started
                        // by the action already sees it.
                        SPUtil.getInstance().putBoolean(AGREEMENT_KEY, true)
                        agree(activity)
                        it.dismiss()
                        agreementAction()
                    }
                    setOnNegativeClick {
                        it.dismiss()
                        activity.finish()
                    }
                }.show()
            }
        }
    }

    init {
        // The layout is set in the constructor so the button lookups in setOnPositiveClick and
        // setOnNegativeClick find their views before show() is called.
        setContentView(R.layout.dialog_agreement)
    }


    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        val appName = context.applicationInfo.loadLabel(context.packageManager)

        // Each span covers the whole bracketed title, so a tap anywhere on it opens that document.
        val serviceSpannableString = SpannableString("《用户服务协议》")
        val privacySpannableString = SpannableString("《隐私政策》")
        serviceSpannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget : View) {
                context.startActivity(AgreementContentActivity.getIntent(context, AgreementType.fuwu))
            }
        }, 0, serviceSpannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        privacySpannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget : View) {
                WebViewActivity.gotoPrivacyPolicy(context)
            }
        }, 0, privacySpannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val message =
                SpannableStringBuilder().append("尊敬的用户欢迎使用“${appName}“\n在您使用前请仔细阅读").append(serviceSpannableString).append("和")
                        .append(privacySpannableString).append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务。\n点击“同意”意味着您以阅读并同意。")
        findViewById<TextView>(R.id.agreementContent).text = message
        // Without a link movement method the ClickableSpans would not receive taps.
        findViewById<TextView>(R.id.agreementContent).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Replaces any earlier listener on the view and hands this dialog to the action so it can
     * dismiss itself.
     */
    fun setOnPositiveClick(action : (dialog : Dialog) -> Unit) {
        findViewById<TextView>(R.id.yes).setOnClickListener {
            action.invoke(this)
        }
    }

    fun setOnNegativeClick(action : (dialog : Dialog) -> Unit) {
        findViewById<TextView>(R.id.no).setOnClickListener {
            action.invoke(this)
        }
    }

}
