/*
 * Declares get and set pairs for boolean, string and long values, each keyed by a tag string, with
 * each getter also taking a default value.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

/** Key/value storage of the membership caches. */
interface Storage {
    fun setBoolean(tag: String, value: Boolean)
    fun getBoolean(tag: String, defValue: Boolean): Boolean
    fun setString(tag: String, value: String?)
    fun getString(tag: String, defValue: String?): String?
    fun setLong(tag: String, value: Long)
    fun getLong(tag: String, defValue: Long): Long
}
