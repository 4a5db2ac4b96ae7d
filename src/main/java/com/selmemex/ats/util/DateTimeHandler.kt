/*
 * Converts date strings in the pattern "EEE, dd MMM yyyy HH:mm:ss z" to Calendar values and back,
 * using the default locale for day and month names. isDateNewer parses both strings through
 * dateToCalendar and compares the resulting instants.
 */
package com.selmemex.ats.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DateTimeHandler {
  companion object {

    /**
     * Check if the date is newer than the previous one
     */
    fun isDateNewer(oldDate: String?, dateToCheck: String?): Boolean {
      // If either date is null the result is true; equal instants give false because after is
      // strict.
      return (oldDate == null || dateToCheck == null) || dateToCalendar(dateToCheck).after(dateToCalendar(oldDate))
    }

    fun dateToCalendar(date: String): Calendar {
      val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.getDefault())
      return Calendar.getInstance(format.timeZone).apply { time = format.parse(date) }
    }

    fun calendarToDate(date: Calendar): String {
      val simpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.getDefault())
      // The output is always written in GMT, whatever the calendar's own zone, so it matches the
      // zone name this pattern prints.
      simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
      return simpleDateFormat.format(date.time)
    }

    fun calendarToDate(date: Calendar, format: String): String {
      val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
      return simpleDateFormat.format(date.time)
    }
  }
}
