package com.valtavia.library.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value settings in one SharedPreferences file. init(context) runs once in the
 * Application; get returns the stored value in the type of the default, or the default.
 */
object SPUtils {

    private const val FILE_NAME = "friends_config"

    private lateinit var prefs: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun put(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    @JvmStatic
    fun get(key: String, default: Any): Any {
        return when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> prefs.getString(key, default.toString()) ?: default
        }
    }

    @JvmStatic
    fun clear() {
        prefs.edit().clear().apply()
    }
}
