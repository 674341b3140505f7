/*
 * Offers several ways to get in touch from one screen: an in-app feedback form, an email draft, an
 * online chat page, and copying contact details to the clipboard. initListener wires every click
 * handler once from onCreate. The handlers share no state. Toasts confirm each copy and report
 * when no email app is found.
 */
package com.renlalio.location.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

class FeedbackActivity :
    AppCompatActivity(R.layout.activity_feedback) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initListener()
    }

    private fun initListener() {
        // Opens SendFeedbackActivity for the in-app feedback form.
        findViewById<RelativeLayout>(R.id.sendFeedback).setOnClickListener {
            startActivity(Intent(this, SendFeedbackActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.sendMail).setOnClickListener {
            try {
                // ACTION_SENDTO with a mailto URI resolves only to apps that handle mailto. When
                // none is installed, startActivity throws ActivityNotFoundException, which the
                // catch turns into a toast.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:support@company.example")
                startActivity(intent)
            } catch (e: Exception) {
                toast(this, "请先安装邮箱应用")
            }
        }

        findViewById<ImageView>(R.id.endIcon2).setOnClickListener {
            // Copies the text currently shown in the email view, so the clipboard matches what the
            // user sees.
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText(
                    "邮箱",
                    findViewById<TextView>(R.id.email).text.toString()
                )
            )
            toast(this, "复制成功")
        }

        findViewById<RelativeLayout>(R.id.onlineKefu).setOnClickListener {
            try {
                // Tries an external browser first. The catch below reuses the same URL for the
                // in-app web view.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://kefu.example/webim/im.html?configId=YOUR_CONFIG_ID")))
            }catch (e: Exception){
                // No browser available: open the chat page in the in-app web view
                startActivity(WebViewActivity.getIntent(this,"https://kefu.example/webim/im.html?configId=YOUR_CONFIG_ID"))
            }
        }

        findViewById<ImageView>(R.id.endIcon3).setOnClickListener {
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText("QQ","123456789"))
            toast(this, "复制成功")
        }
    }

}
