package com.renlalio.baselibrary.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renlalio.baselibrary.R

/** A title bar with a back arrow that finishes its activity. */
class ActionBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val title = TextView(context).apply { textSize = 18f }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_back)
            contentDescription = "返回"
            setPadding(24, 24, 24, 24)
            setOnClickListener { (context as? Activity)?.finish() }
        })
        addView(title)
        context.obtainStyledAttributes(attrs, R.styleable.ActionBar).apply {
            title.text = getString(R.styleable.ActionBar_title)
            recycle()
        }
    }

    fun setTitle(text: String) {
        title.text = text
    }
}
