/*
 * Formats a date moved forward by months and days for discover queries.
 */
package com.privobex.tv.providers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Latest movie release date a discover query takes: the date moved on by months and days, as TMDb's yyyy-MM-dd. */
fun MovieAllDate(date: Date, months: Int, days: Int): String = shifted(date, months, days)

/** Latest first air date a TV discover query takes: the date moved on by days. */
fun TvAllDate(date: Date, days: Int): String = shifted(date, 0, days)

/**
 * Months go first: a day the target month lacks is clamped to that month's last day, and then the
 * days are added. The US locale keeps the digits ASCII.
 */
private fun shifted(date: Date, months: Int, days: Int): String {
    val calendar = Calendar.getInstance().apply {
        time = date
        add(Calendar.MONTH, months)
        add(Calendar.DAY_OF_MONTH, days)
    }
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
}
