package com.renlalio.baselibrary

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView

/** A dialog with a title, a text, and cancel and confirm buttons. */
class MyDialog(context: Context) : Dialog(context) {
    private var confirmAction: () -> Unit = {}

    init {
        setContentView(R.layout.dialog_my)
        findViewById<View>(R.id.myDialogCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.myDialogConfirm).setOnClickListener {
            dismiss()
            confirmAction()
        }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.myDialogTitle).text = title
    }

    fun setContextText(text: String) {
        findViewById<TextView>(R.id.myDialogContent).text = text
    }

    fun setCancelText(text: String) {
        findViewById<TextView>(R.id.myDialogCancel).text = text
    }

    fun setConfirmText(text: String) {
        findViewById<TextView>(R.id.myDialogConfirm).text = text
    }

    fun setConfirmAction(action: () -> Unit) {
        confirmAction = action
    }
}
