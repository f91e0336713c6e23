/*
 * Reads and writes typed values and the shuffled question order in one private preferences file,
 * quiz_prefs. Each store call saves with apply, so a read right after it already sees the new
 * value in memory.
 */
package com.tallario.helper

import android.content.Context
import android.content.SharedPreferences

object SharedPrefsHelper {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("quiz_prefs", Context.MODE_PRIVATE)

    fun getInt(context: Context, key: String, default: Int) = prefs(context).getInt(key, default)

    fun storeInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun getLong(context: Context, key: String, default: Long) = prefs(context).getLong(key, default)

    fun storeLong(context: Context, key: String, value: Long) = prefs(context).edit().putLong(key, value).apply()

    fun getBool(context: Context, key: String, default: Boolean) = prefs(context).getBoolean(key, default)

    fun storeBool(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    /**
     * The elvis keeps the return type non-null; a missing key already yields default.
     */
    fun getString(context: Context, key: String, default: String): String =
        prefs(context).getString(key, default) ?: default

    fun storeString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    /**
     * The shuffled question order, kept as comma-separated text. Null when nothing is stored yet.
     */
    fun getIntArray(context: Context): IntArray? =
        prefs(context).getString("randomIntArray", null)?.split(',')?.mapNotNull { it.toIntOrNull() }?.toIntArray()

    /**
     * Writes the order as text under one fixed key, replacing any earlier order; for example [3,
     * 0, 2] becomes "3,0,2", which getIntArray reads back as the same array.
     */
    fun storeIntArray(context: Context, array: IntArray) =
        prefs(context).edit().putString("randomIntArray", array.joinToString(",")).apply()
}
