package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

enum class AgreementType(val asset: String) { fuwu("agreement_fuwu.txt") }

/**
 * Shows an agreement text shipped in the assets.
 */
class AgreementContentActivity : AppCompatActivity() {
    companion object {
        private const val TYPE_KEY = "type_k"

        fun getIntent(context: Context, type: AgreementType): Intent =
            Intent(context, AgreementContentActivity::class.java).putExtra(TYPE_KEY, type.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = AgreementType.valueOf(intent.getStringExtra(TYPE_KEY) ?: AgreementType.fuwu.name)
        val text = assets.open(type.asset).bufferedReader().use { it.readText() }
        setContentView(ScrollView(this).apply {
            addView(TextView(this@AgreementContentActivity).apply {
                setPadding(48, 48, 48, 48)
                this.text = text
            })
        })
    }
}
