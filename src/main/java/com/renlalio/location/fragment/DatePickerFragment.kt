/*
 * Shows the platform date dialog opened on today's date and passes the chosen date to the listener
 * set with setOnDateSetListener; the month follows Calendar, so January is 0.
 */
package com.renlalio.location.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** The platform date picker; reports year, 0-based month and day. */
class DatePickerFragment : DialogFragment() {
    private var listener: ((Int, Int, Int) -> Unit)? = null

    fun setOnDateSetListener(listener: (year: Int, month: Int, dayOfMonth: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        // The listener field is read only when a date is set; with none set, the choice is
        // dropped.
        return DatePickerDialog(requireContext(), { _, year, month, day -> listener?.invoke(year, month, day) },
            c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
    }
}
