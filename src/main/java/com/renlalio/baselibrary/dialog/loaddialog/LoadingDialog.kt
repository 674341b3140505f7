package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.renlalio.baselibrary.R

/**
 * A small waiting dialog. It wraps a Dialog so that its setters return it for chaining.
 */
class LoadingDialog(context: Context) {
    private val dialog = Dialog(context).apply { setContentView(R.layout.dialog_loading) }

    fun setTitleText(text: String): LoadingDialog = apply {
        dialog.findViewById<TextView>(R.id.loadingText).text = text
    }

    fun setCancelable(cancelable: Boolean): LoadingDialog = apply { dialog.setCancelable(cancelable) }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
