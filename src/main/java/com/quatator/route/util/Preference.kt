/*
 * Backs Kotlin properties with the "route" SharedPreferences file through a property delegate.
 * Reading a property declared by Preference(name, default) looks up name.md5(), and writing stores
 * under the same hashed key and then applies asynchronously. The runtime type of the default
 * decides the getter, and the runtime type of the written value decides the setter, so both must
 * be the same supported type.
 */
package com.quatator.route.util

import android.content.Context
import com.quatator.route.App
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate whose values are stored in the "route" file under name.md5(), not under name.
 * The type of default picks the getter and setter. Only Long, String, Int, Boolean, Float and Set
 * of String are accepted; other types throw.
 */
class Preference<T>(
    val name: String, private val default: T
) : ReadWriteProperty<Any?, T> {
    companion object

    /**
     * A new wrapper is made on each access, but Android caches SharedPreferences per file name, so
     * every instance sees the same data.
     */
    private val prefs: SecuritySharePreferences
        get() = SecuritySharePreferences(App.CONTEXT, "route", Context.MODE_PRIVATE)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        this.getSharePreferences(name.md5(), default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
        putSharePreferences(name.md5(), value)

    @Suppress("UNCHECKED_CAST")
    private fun putSharePreferences(name: String, value: T) = with(prefs.edit()) {
        // Dispatch is on the runtime type of the written value, so a null value reaches else and
        // throws.
        when (value) {
            is Long -> putLong(name, value)
            is String -> putString(name, value)
            is Int -> putInt(name, value)
            is Boolean -> putBoolean(name, value)
            is Float -> putFloat(name, value)
            is Set<*> -> {
                // Assigning a set replaces what is stored, so removals are kept.
                putStringSet(name, value as Set<String>)
            }
            else -> throw IllegalArgumentException("Type Error, cannot be saved!")
        }
    }.apply()

    @Suppress("UNCHECKED_CAST")
    private fun getSharePreferences(name: String, default: T): T {
        return with(prefs) {
            // The default decides the getter: with a default of 0L the stored value is read with
            // getLong. If a Long were stored under a key that has an Int default, getInt would
            // throw ClassCastException.
            when (default) {
                is Long -> getLong(name, default)
                is String -> getString(name, default)!!
                is Int -> getInt(name, default)
                is Boolean -> getBoolean(name, default)
                is Float -> getFloat(name, default)
                is Set<*> -> getStringSet(name, default as Set<String>)!!
                else -> throw IllegalArgumentException("Type Error, cannot be saved!")
            }

        } as T
    }

    /**
     * Clears every key in the "route" file, not just this property.
     */
    fun clearPreference() {
        prefs.edit().clear().apply()
    }

    /**
     * The key is used as given, so pass name.md5() rather than name to remove this delegate's
     * value.
     */
    fun clearPreference(key: String) {
        prefs.edit().remove(key).apply()
    }
}
