// Stand-in for be.nextapps.core (the app maker's own library, not available): typed access to one
// SharedPreferences file, with change listeners per key that are called when that key's value changes.
// Written from the app's callers.
package be.nextapps.core.util

import android.content.Context
import android.content.SharedPreferences

class PrefUtil(context: Context, name: String) {

    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** key -> (caller -> listener); a caller has at most one listener per key. */
    private val listeners = mutableMapOf<String, MutableMap<Any, () -> Unit>>()

    // Held here because SharedPreferences keeps its listeners only weakly.
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null) listeners[key]?.values?.toList()?.forEach { it() }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(changeListener)
    }

    fun getString(key: String): String? = prefs.getString(key, null)

    fun getString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

    fun getInt(key: String, defaultValue: Int = 0): Int = prefs.getInt(key, defaultValue)

    fun getFloat(key: String, defaultValue: Float = 0f): Float = prefs.getFloat(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = prefs.getBoolean(key, defaultValue)

    fun getStringSet(key: String): Set<String>? = prefs.getStringSet(key, null)

    fun saveString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun saveInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun saveFloat(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()

    fun saveBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun saveStringSet(key: String, value: Set<String>) = prefs.edit().putStringSet(key, value).apply()

    fun remove(vararg keys: String) {
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    fun addChangeListener(key: String, caller: Any, listener: () -> Unit) {
        listeners.getOrPut(key) { mutableMapOf() }[caller] = listener
    }

    fun removeChangeListener(key: String, caller: Any) {
        listeners[key]?.remove(caller)
    }
}
