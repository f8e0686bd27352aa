/*
 * Stores string app properties in a private SharedPreferences file under lowercased keys and tells
 * registered listeners when a value changes. setProp reads the old value, writes the new one, then
 * notifies. clearProps notifies each stored entry with an empty new value before wiping the file.
 * Typed accessors for the paid-user flag and linked popup data sit on getProp and setProp. Prefs
 * open lazily from SSShared.appctx, so SSShared must be initialized before first use.
 */
package kr.co.sysavan.sscore

import android.content.Context
import androidx.core.content.edit
import java.util.HashSet
import java.util.Locale

object SSAppProperty {
    interface SSAppPropertyOnChangeListener {
        fun onChangedSSAppPropertyValue(key: String, newValue: String, oldValue: String)
    }

    private val logger by lazy { SSLogger.getLogger { } }

    /**
     * A HashSet, so adding the same listener twice registers it once; all access goes through the
     * synchronized add, remove and notify methods.
     */
    private val listeners = HashSet<SSAppPropertyOnChangeListener>()

    @Synchronized
    fun addSSAppPropertyOnChangeListener(listener: SSAppPropertyOnChangeListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun removeSSAppPropertyOnChangeListener(listener: SSAppPropertyOnChangeListener) {
        listeners.remove(listener)
    }

    @Synchronized
    private fun notifyChanged(key: String, newValue: String, oldValue: String) {
        listeners.forEach { listener ->
            if (!(newValue === oldValue || (newValue.isNotEmpty() && newValue == oldValue)))
                listener.onChangedSSAppPropertyValue(key, newValue, oldValue)
        }
    }

    private val prefs by lazy {
        SSShared.appctx.getSharedPreferences("sspatcher_app_property", Context.MODE_PRIVATE)
    }

    @Synchronized
    fun clearProps() {
        prefs.all.forEach { (key, value) ->
            try {
                // A non-string entry fails the cast and is skipped for notification, but the clear
                // below still removes it.
                notifyChanged(key, "", value as String)
            } catch (e: Exception) {
            }
        }
        prefs.edit{
            clear()
        }
    }

    @JvmStatic
    @Synchronized
    fun setProp(key: String, value: String) {
        val lowercaseKey = key.lowercase()
        // A missing key counts as an empty old value when listeners are notified.
        val oldValue = prefs.getString(lowercaseKey, "") ?: ""
        prefs.edit {
            putString(lowercaseKey, value)
        }
        // Notification comes after the write and under the same reentrant lock, so a listener
        // calling getProp sees the new value.
        notifyChanged(lowercaseKey, value, oldValue)
        logger.debug("setAppProperty: $lowercaseKey=$value")
    }

    @JvmStatic
    @Synchronized
    fun getProp(key: String, defaultValue: String = ""): String {
        val lowercaseKey = key.lowercase(Locale.ROOT)
        return prefs.getString(lowercaseKey, defaultValue) ?: ""
    }

    @JvmStatic
    fun getProp(key: String): String {
        return getProp(key, "")
    }

    private const val K_PAIDUSER = "paid_user"

    fun getPropPaidUser(): Boolean {
        // Anything but exactly "paid" reads as false; a missing key defaults to "free".
        return "paid" == getProp(K_PAIDUSER, "free")
    }

    fun setPropPaidUser(value: Boolean) {
        setProp(K_PAIDUSER, (if (value) "paid" else "free"))
    }

    private const val K_LINKED_POPUP_EVENT_ID_PREFIX =
        "sspatcher_linked_popup_event_id_prefix"

    var propLinkedPopupEventIdPrefix: String
        get() = getProp(K_LINKED_POPUP_EVENT_ID_PREFIX, "")
        set(value) = setProp(K_LINKED_POPUP_EVENT_ID_PREFIX, value)

    private const val K_LINKED_POPUP_EVENT_EXPIRED_TIME =
        "sspatcher_linked_popup_expired_time"

    /**
     * A missing key reads as 0; stored text that is not a number makes toLong throw
     * NumberFormatException.
     */
    var propLinkedPopupEventExpiredTime: Long
        get() = getProp(K_LINKED_POPUP_EVENT_EXPIRED_TIME, "0").toLong()
        set(value) = setProp(K_LINKED_POPUP_EVENT_EXPIRED_TIME, value.toString())

}
