package com.renlalio.location.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.dialog.AgreementDialog

/** The start: the agreement first, then the home screen. */
class StartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AgreementDialog.showDialog(this) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
    }
}
