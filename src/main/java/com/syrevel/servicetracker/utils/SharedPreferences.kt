/*
 * Wraps one private preferences file for saving, reading and removing string values. Writes use
 * apply, so memory updates at once and disk updates in the background.
 */
package com.syrevel.servicetracker.utils

import android.content.Context

class SharedPreferences(context: Context) {

    private val PREFS_NAME = "trakserv"

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    val sharedPref: android.content.SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(KEY_NAME: String, text: String) {
        val prefsEditor = sharedPref.edit()
        prefsEditor.putString(KEY_NAME, text)
        prefsEditor.apply()
    }

    fun getValue(KEY_NAME: String): String? {
        // Returns null when the key is absent.
        return sharedPref.getString(KEY_NAME, null)
    }

    /**
     * Removes every key in the file, including ones written outside save.
     */
    fun clearSharedPreference() {
        val preferences = sharedPref.edit()
        preferences.clear()
        preferences.apply()
    }

    fun removeValue(KEY_NAME: String) {
        val preferences = sharedPref.edit()
        preferences.remove(KEY_NAME)
        preferences.apply()
    }


}
