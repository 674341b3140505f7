package com.renlalio.baselibrary.utils

import android.content.Context

/**
 * The app's SharedPreferences; readied by the Application with [init].
 */
class SPUtil private constructor(context: Context) {
    private val sp = context.getSharedPreferences("location_sp", Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean = sp.getBoolean(key, false)
    fun putBoolean(key: String, value: Boolean): SPUtil = apply { sp.edit().putBoolean(key, value).apply() }
    fun getString(key: String): String? = sp.getString(key, null)
    fun putString(key: String, value: String): SPUtil = apply { sp.edit().putString(key, value).apply() }
    fun getLong(key: String, default: Long): Long = sp.getLong(key, default)
    fun putLong(key: String, value: Long): SPUtil = apply { sp.edit().putLong(key, value).apply() }
    fun getInt(key: String, default: Int): Int = sp.getInt(key, default)
    fun putInt(key: String, value: Int): SPUtil = apply { sp.edit().putInt(key, value).apply() }

    companion object {
        private lateinit var spUtil: SPUtil

        fun init(context: Context) {
            spUtil = SPUtil(context.applicationContext)
        }

        fun getInstance(): SPUtil = spUtil

        @get:JvmName("instance")
        val instance: SPUtil get() = spUtil
    }
}
