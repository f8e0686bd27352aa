/*
 * Wraps one private SharedPreferences file as a key-value Storage for booleans, strings and longs.
 * Every setter writes through its own editor with apply, and every getter returns the given
 * default when the key is absent.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

import android.content.Context
import android.content.SharedPreferences

internal class PreferenceStorage(
    private val context: Context
) : Storage {
    private val pref: SharedPreferences =
        context.applicationContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)

    override fun setBoolean(tag: String, value: Boolean) {
        pref.edit().putBoolean(tag, value).apply()
    }

    override fun getBoolean(tag: String, defValue: Boolean): Boolean {
        return pref.getBoolean(tag, defValue)
    }

    override fun setString(tag: String, value: String?) {
        // Per SharedPreferences, putting a null string removes the key, so a later getString
        // returns the default.
        pref.edit().putString(tag, value).apply()
    }

    override fun getString(tag: String, defValue: String?): String? {
        return pref.getString(tag, defValue)
    }

    override fun setLong(tag: String, value: Long) {
        pref.edit().putLong(tag, value).apply()
    }

    override fun getLong(tag: String, defValue: Long): Long {
        return pref.getLong(tag, defValue)
    }

    companion object {
        private const val STORAGE_NAME = "awesome_membership_storage"
    }
}
