/*
 * Wraps one private SharedPreferences file with synchronized, typed getters and setters, plus Prop
 * handles bound to fixed keys. Each setter reads the current value using a default that is meant
 * to differ from the new value. It writes with apply() only when the stored value differs, and
 * returns whether it wrote. A Prop remembers the KClass captured by the reified prop() and uses it
 * to choose the matching typed getter or setter. The preferences are opened lazily on first
 * access, so SSShared.appctx must be ready by then.
 */
package kr.co.sysavan.sspush

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KClass
import kr.co.sysavan.sscore.SSShared

/**
 * Push에서 사용되는 preference (key-value shared preference) utils
 */
@Suppress("MemberVisibilityCanBePrivate")
object SSPushPref {
    private const val PREF_NAME = "kr.co.sysavan.sspush"

    /**
     * Each Prop holds only its key and value class; no preference I/O happens until get or set is
     * called.
     */
    val pushEnabled: Prop<Boolean> = prop("push_enabled")
    val paidUser: Prop<Boolean> = prop("paid_user")
    val campaignId: Prop<String> = prop("campaign_id_int")
    val lastSyncTime: Prop<Long> = prop("last_sync_time")
    val lastFullSyncTime: Prop<Long> = prop("last_full_sync_time")
    val adAllowed: Prop<Boolean> = prop("is_ad_allowed")
    val adAllowedConfirmTimestamp: Prop<Long> = prop("ad_allowed_confirm_timestamp")
    val pinkfongUserId: Prop<Long> = prop("pinkfong_user_id")

    // 멤버십 관련
    val membershipRgToken: Prop<String> = prop("membership_rg_token")

    /**
     * This is first evaluated on the first get or set, not when the object is initialized.
     */
    private val prefs: SharedPreferences by lazy {
        SSShared.appctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The reified T turns, for example, prop<Boolean>("push_enabled") into Prop("push_enabled",
     * Boolean::class), which Prop's when branches compare against.
     */
    private inline fun <reified T : Any> prop(key: String): Prop<T> {
        return Prop(key, T::class)
    }

    @JvmStatic
    @Synchronized
    fun setPref(key: String, value: String): Boolean {
        // The default "NOT" + value can never equal value, so a missing key counts as changed.
        // Saving "a" on an empty file reads "NOTa", writes, and returns true. Saving "a" again
        // returns false.
        return if (prefs.getString(key, "NOT" + value) != value) {
            with(prefs.edit()) {
                putString(key, value)
                apply()
            }
            true
        } else {
            false
        }
    }

    @JvmStatic
    @Synchronized
    fun getPref(key: String): String {
        // A missing key reads as an empty string; there is no caller-supplied default for strings.
        return prefs.getString(key, "") ?: ""
    }

    // float
    @Synchronized
    fun getPrefFloat(key: String, default: Float): Float {
        return prefs.getFloat(key, default)
    }

    @Synchronized
    fun setPrefFloat(key: String, `val`: Float): Boolean {
        return if (prefs.getFloat(key, `val` + 1f) != `val`) {
            with(prefs.edit()) {
                putFloat(key, `val`)
                apply()
            }
            true
        } else {
            false
        }
    }

    // Int
    @Synchronized
    fun getPrefInt(key: String, default: Int): Int {
        return prefs.getInt(key, default)
    }

    @Synchronized
    fun setPrefInt(key: String, `val`: Int): Boolean {
        // val + 1 still differs at the edge: Int.MAX_VALUE + 1 wraps to Int.MIN_VALUE, so a
        // missing key is still written.
        return if (prefs.getInt(key, `val` + 1) != `val`) {
            with(prefs.edit()) {
                putInt(key, `val`)
                apply()
            }
            true
        } else {
            false
        }
    }

    // Long
    @Synchronized
    fun getPrefLong(key: String, default: Long): Long {
        return prefs.getLong(key, default)
    }

    @Synchronized
    fun setPrefLong(key: String?, `val`: Long): Boolean {
        // Same pattern as setPrefInt: Long.MAX_VALUE + 1L wraps to Long.MIN_VALUE, which still
        // differs.
        return if (prefs.getLong(key, `val` + 1L) != `val`) {
            with(prefs.edit()) {
                putLong(key, `val`)
                apply()
            }
            true
        } else {
            false
        }
    }

    // Boolean
    @Synchronized
    fun getPrefBool(key: String, default: Boolean): Boolean {
        return prefs.getBoolean(key, default)
    }

    @Synchronized
    fun setPrefBool(key: String, `val`: Boolean): Boolean {
        // A missing key reads as the opposite of val, so the first save of either true or false is
        // always written.
        return if (prefs.getBoolean(key, !`val`) != `val`) {
            with(prefs.edit()) {
                putBoolean(key, `val`)
                apply()
            }
            true
        } else {
            false
        }
    }

    //-------
    class Prop<T>(
        private val key: String,
        private val valueClass: KClass<*>
    ) {
        // 이미 설정된 값과 `val`가 다른 경우에만 `val`로 설정
        //  true : 값이 변경되어 다시 설정된 경우
        //  false : 값이 이미 같이서 저장하지 않은 경우 (설정하지 않음)
        fun set(`val`: T): Boolean {
            // Kotlin's assert runs only when JVM assertions are enabled; otherwise a mismatched
            // value fails at the cast below.
            assert(valueClass.isInstance(`val`))

            // Types other than the five listed throw, so any new Prop type needs both a getter and
            // a setter branch.
            return when (valueClass) {
                String::class -> setPref(key, `val` as String)
                Float::class -> setPrefFloat(key, `val` as Float)
                Boolean::class -> setPrefBool(key, `val` as Boolean)
                Int::class -> setPrefInt(key, `val` as Int)
                Long::class -> setPrefLong(key, `val` as Long)
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }

        // 키 값 없는 경우에 대해서 default 값 지정을 위해 필요
        fun get(default: T?): T {
            // For String the default argument is ignored and a missing key gives "". For the other
            // types a null default fails the non-null cast and throws.
            return when (valueClass) {
                String::class -> getPref(key) as T
                Int::class -> getPrefInt(key, default as Int) as T
                Boolean::class -> getPrefBool(key, default as Boolean) as T
                Float::class -> getPrefFloat(key, default as Float) as T
                Long::class -> getPrefLong(key, default as Long) as T

                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }
    }

}
