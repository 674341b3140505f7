/*
 * Shows the platform time dialog in 24-hour mode, opened at the current hour and minute, and hands
 * the chosen time to the listener set with setOnTimeSetListener.
 */
package com.renlalio.location.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** The platform time picker, 24-hour; reports hour of day and minute. */
class TimePickerFragment : DialogFragment() {
    private var listener: ((Int, Int) -> Unit)? = null

    fun setOnTimeSetListener(listener: (hour: Int, minute: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        // The listener field is read only when a time is set; with none set, the choice is
        // dropped.
        return TimePickerDialog(requireContext(), { _, hour, minute -> listener?.invoke(hour, minute) },
            c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], true)
    }
}
