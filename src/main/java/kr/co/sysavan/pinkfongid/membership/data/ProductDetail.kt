/*
 * Models subscription product details from two app stores behind one sealed type, so callers can
 * read id, price, type and period the same way for either store. Each store variant nests an enum
 * of period codes that gives a display label and a length in months. Labels join a digit with a
 * month or year resource string, and the language argument is only consulted for the yearly
 * period.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.R
// Aliased so the call resolves to the util helper rather than Context's own getString member
import kr.co.sysavan.pinkfongid.membership.util.getString as getResString

sealed class ProductDetail {
    abstract val type: String
    abstract val productId: String
    abstract val price: String
    abstract val subscriptionPeriod: String

    data class Google(
        override val price: String = "",
        val priceAmountMicros: Long = -1,
        val priceCurrencyCode: String = "",
        override val productId: String = "",
        override val subscriptionPeriod: String = "",
        val title: String = "",
        override val type: String = ""
    ) : ProductDetail() {

        /**
         * Constant names follow the ISO 8601 duration form, so a period string such as "P3M" can
         * be matched against them by name.
         */
        enum class SubscriptionPeriod {
            P1W {
                // The weekly period has an empty label and a month count of 0, since it does not
                // fit a whole number of months.
                override fun getString(context: Context, language: String) = ""
                override fun getInt() = 0
            },
            P1M {
                override fun getString(context: Context, language: String) = "1" + context.getResString(R.string.membership_period_month)
                override fun getInt() = 1
            },
            P2M {
                override fun getString(context: Context, language: String) = "2" + context.getResString(R.string.membership_period_month)
                override fun getInt() = 2
            },
            P3M {
                override fun getString(context: Context, language: String) = "3" + context.getResString(R.string.membership_period_month)
                override fun getInt() = 3
            },
            P6M {
                override fun getString(context: Context, language: String) = "6" + context.getResString(R.string.membership_period_month)
                override fun getInt() = 6
            },
            P1Y {
                // The check is a substring match, so "ja-JP" or "zh-TW" yields the bare year
                // string, while "en" yields "1" followed by it.
                override fun getString(context: Context, language: String) =
                    if (language.contains("ja") || language.contains("zh")) context.getResString(R.string.membership_period_year)
                    else "1" + context.getResString(R.string.membership_period_year)
                // getInt counts months, so one year is 12.
                override fun getInt() = 12
            };

            abstract fun getString(context: Context, language: String) : String
            abstract fun getInt() : Int
        }
    }

    data class Amazon(
        override val productId: String,
        override val price: String,
        override val type: String,
        override val subscriptionPeriod: String
    ) : ProductDetail() {

        /**
         * Each constant pairs the period code with a word in period, "Monthly" or "Annual".
         */
        enum class SubscriptionPeriod(val period: String) {
            P1M("Monthly") {
                // Unlike the Google P1M label, this one is wrapped in braces, giving "{1" plus the
                // month string plus "}".
                override fun getString(context: Context, language: String) = "{1" + context.getResString(R.string.membership_period_month) + "}"
                override fun getInt() = 1
            },
            P1Y("Annual") {
                override fun getString(context: Context, language: String) =
                    if (language.contains("ja") || language.contains("zh")) context.getResString(R.string.membership_period_year)
                    else "1" + context.getResString(R.string.membership_period_year)
                override fun getInt() = 12
            };

            abstract fun getString(context: Context, language: String) : String
            abstract fun getInt() : Int
        }
    }
}
