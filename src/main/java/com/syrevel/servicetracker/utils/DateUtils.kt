/*
 * Formats a Date as day/month/year text in the default time zone.
 */
package com.syrevel.servicetracker.utils

import java.text.SimpleDateFormat
import java.util.Date

object DateUtils {

    @JvmStatic
    fun toSimpleString(date: Date): String {
        // Three y letters print the full year: 5 March 2024 gives 05/03/2024.
        val dateFormat = "dd/MM/yyy"

        //date format
        val dateFormatter = SimpleDateFormat(dateFormat)

        return dateFormatter.format(date)
    }


}
