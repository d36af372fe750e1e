package com.symevel.uploader.internal.storage

import android.preference.PreferenceManager
import com.github.florent37.application.provider.application
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A String property stored under [name] in the application's default shared preferences; every
 * read and write goes to the preferences, so a value saved elsewhere is seen at the next read.
 */
fun sharedPreference(name: String, defaultValue: String) = object : ReadWriteProperty<Any?, String> {

    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(application)

    override fun getValue(thisRef: Any?, property: KProperty<*>): String =
        preferences.getString(name, defaultValue) ?: defaultValue

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
        preferences.edit().putString(name, value).apply()
}
