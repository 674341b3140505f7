package com.renlalio.baselibrary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    companion object {
        private const val URL_KEY = "url_k"
        private const val PRIVACY_POLICY_URL = "file:///android_asset/privacy.html"

        fun getIntent(context: Context, url: String): Intent =
            Intent(context, WebViewActivity::class.java).putExtra(URL_KEY, url)

        fun gotoPrivacyPolicy(context: Context) {
            context.startActivity(getIntent(context, PRIVACY_POLICY_URL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra(URL_KEY) ?: PRIVACY_POLICY_URL) })
    }
}
