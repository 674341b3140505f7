package com.renlalio.location.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

/** The common questions; row i opens its answer. */
class QuestionActivity : AppCompatActivity(R.layout.activity_list) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rows = findViewById<LinearLayout>(R.id.listRows)
        rows.addRow("常见问题")
        resources.getStringArray(R.array.questions).forEachIndexed { i, question ->
            rows.addRow(question) { startActivity(AnswerActivity.getIntent(this, i + 1)) }
        }
    }
}
