/*
 * Shows a dialog whose text comes from the chosen PayTipType. Its next button first closes the
 * dialog and then runs the last action passed to setNextBtnAction; the close button only closes
 * it.
 */
package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.renlalio.location.R

/** Says, for its type, why membership is needed; its next button runs the action set. */
class PayTipDialog(context: Context, type: PayTipType) : Dialog(context) {
    enum class PayTipType(val tip: String) {
        location("已为您找到好友的位置，开通会员即可查看好友实时位置"),
        leave("会员可查看好友位置和运动轨迹，确定不开通就离开吗？"),
        suoding("好友轨迹已锁定，开通会员即可查看")
    }

    /**
     * Does nothing until setNextBtnAction replaces it, so a dialog shown without an action just
     * closes on next.
     */
    private var nextAction: () -> Unit = {}

    init {
        setContentView(R.layout.dialog_pay_tip)
        findViewById<TextView>(R.id.payTipText).text = type.tip
        findViewById<View>(R.id.payTipNext).setOnClickListener {
            dismiss()
            nextAction()
        }
        findViewById<View>(R.id.payTipClose).setOnClickListener { dismiss() }
    }

    fun setNextBtnAction(action: () -> Unit) {
        nextAction = action
    }
}
