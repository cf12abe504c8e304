/*
 * Opens a platform date dialog preset to the current date and reports the pick as a LocalDate,
 * shifting the dialog's zero-based month by one each way.
 */
package com.synerel.two_d_online

import android.app.DatePickerDialog
import android.content.Context
import java.time.LocalDate

internal fun showDatePicker(
    context: Context,
    current: LocalDate,
    onDatePicked: (LocalDate) -> Unit,
) {
    DatePickerDialog(
        context,
        { _, year, month, day -> onDatePicked(LocalDate.of(year, month + 1, day)) },
        current.year,
        current.monthValue - 1,
        current.dayOfMonth,
    ).show()
}
