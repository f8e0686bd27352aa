/*
 * Works out which app store this app belongs to and opens an app's page through that store's app
 * or, on request, a web page. getMyMarket passes the package name, then SSCore.cmsId, to
 * findMarket's keyword matching. launchMarketAndOpenAppPage sends each store to its own private
 * launcher. Each launcher starts an activity through SSShared.appctx and returns false after
 * logging any exception. UTMParams builds a campaign query, and only the Google Play launcher
 * passes it on, as a referrer.
 */
package kr.co.sysavan.sscore

import android.content.Intent
import android.net.Uri
import java.util.Locale

object SSMarket {
    private val logger by lazy { SSLogger.getLogger { } }

    sealed class MARKET(val value: String) {
        object GOOGLEPLAY : MARKET("googlemarket")
        object SAMSUNG : MARKET("ssapps")
        object AMAZON : MARKET("amazon")
        class UNKNOWN(v: String) : MARKET(v)
    }

    /**
     * cmsId is checked only when the package name gives UNKNOWN, and its result is returned even
     * if it is also UNKNOWN.
     */
    fun getMyMarket(): MARKET {
        val pkgName = SSShared.appctx.packageName
        return findMarket(pkgName).let {
            if (it is MARKET.UNKNOWN) {
                findMarket(SSCore.cmsId)
            } else {
                it
            }
        }
    }

    @JvmStatic
    fun findMarket(cmsIdOrPackageName: String): MARKET {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        val lowercaseName = cmsIdOrPackageName.lowercase(Locale.ROOT)

        val markets = listOf(
            MARKET.GOOGLEPLAY,
            MARKET.AMAZON,
            MARKET.SAMSUNG
        )

        // cms_id로 cmsid에서 (앞의 데이터 말고) 뒤 문자열이 _(언더상아) 로 시작하고 값으로 시작하는 market을 찾는다.
        markets.firstOrNull { lowercaseName.contains("_${it.value}") }?.let { return it }
        // 그래도 없으면 패키지 명 또는 cms_id에서 값이 포함된 market을 찾는다.
        return markets.firstOrNull { lowercaseName.contains(it.value) } ?: MARKET.UNKNOWN(cmsIdOrPackageName.substringAfterLast("_"))
    }

    class UTMParams {
        var utmSource = ""
        var utmMedium = ""
        var utmCampaign = ""

        /**
         * utm_source falls back to the package-derived value when blank, so it is always present.
         * Medium and campaign are added only when they are non-empty.
         */
        fun uriAddedReferrer(srcUri: Uri): Uri {
            val builder = srcUri.buildUpon()
            builder.appendQueryParameter("utm_source", utmSource.ifBlank { getUtmSourceFromPackageName() })
            if (utmMedium.isNotEmpty()) {
                builder.appendQueryParameter("utm_medium", utmMedium)
            }
            if (utmCampaign.isNotEmpty()) {
                builder.appendQueryParameter("utm_campaign", utmCampaign)
            }
            return builder.build()
        }

        companion object {
            @JvmStatic
            fun getUtmSourceFromPackageName(): String {
                // Example: "kr.co.sysavan.foo_android_googlemarket" gives "app_foo", and
                // "com.x.bar" gives "app_com.x.bar".
                return SSShared.appctx.packageName.let {
                    if (it.startsWith("kr.co.sysavan.")) {
                        it.substring("kr.co.sysavan.".length)
                    } else {
                        it
                    }
                }.let {
                    if (it.endsWith("_android_googlemarket")) {
                        it.substring(0, it.length - "_android_googlemarket".length)
                    } else {
                        it
                    }
                }.let { "app_$it" }
            }
        }
    }

    /**
     * Uses the package name as the store id, with no web fallback and no UTM parameters.
     */
    fun launchMarketAndOpenMyAppPage(): Boolean {
        val pkgName = SSShared.appctx.packageName
        return launchMarketAndOpenAppPage(getMyMarket(), pkgName)
    }

    @JvmOverloads
    fun launchMarketAndOpenAppPage(market: MARKET, marketAppId: String, openWebIfFailed: Boolean = false, utmParams: UTMParams? = null): Boolean {
        var res = when (market) {
            is MARKET.GOOGLEPLAY -> launchMarketGooglePlay(marketAppId, utmParams)
            is MARKET.SAMSUNG -> launchMarketSamsungStore(marketAppId)
            is MARKET.AMAZON -> launchMarketAmazonStore(marketAppId)

            is MARKET.UNKNOWN -> false
        }

        // Only Google Play and Amazon have a web page. openWebMarket returns false for Samsung and
        // UNKNOWN.
        if (!res && openWebIfFailed) {
            res = openWebMarket(market, marketAppId)
        }

        return res
    }

    /**
     * Android requires NEW_TASK when startActivity is called from a context that is not an
     * Activity.
     */
    private const val DEFAULT_LAUNCH_INTENT_FLAG = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

    private fun openWebMarket(market: MARKET, appId: String): Boolean {
        val url = when (market) {
            is MARKET.GOOGLEPLAY -> "https://market.android.com/details?id=${appId}"
            is MARKET.AMAZON -> {
                // An id containing a dot is treated as a package name (p=), otherwise as an ASIN
                // (asin=). launchMarketAmazonStore uses the same rule.
                if (appId.contains(".")) {
                    "https://www.amazon.com/gp/mas/dl/android?p=${appId}"
                } else {
                    "https://www.amazon.com/gp/mas/dl/android?asin=${appId}"
                }
            }
            else -> return false
        }

        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            SSShared.appctx.startActivity(intent)
            true
        } catch (e: Exception) {
            logger.error("", e)
            false
        }
    }

    private fun launchMarketGooglePlay(marketAppId: String, utmParams: UTMParams? = null): Boolean {
        return try {
            // Applying the UTM params to Uri.EMPTY gives only their encoded query, e.g.
            // "utm_source=app_foo&utm_medium=mail". That whole string becomes one referrer value
            // and is encoded again when appended.
            val referrer = utmParams?.uriAddedReferrer(Uri.EMPTY)?.encodedQuery ?: ""
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            val uri = Uri.parse("https://play.google.com/store/apps/details").buildUpon().apply {
                appendQueryParameter("id", marketAppId)
                if (referrer.isNotBlank()) {
                    appendQueryParameter("referrer", referrer)
                }
            }
            intent.data = uri.build()
            // Because the package is fixed, startActivity throws if that app is missing. This
            // method then returns false, so the caller can fall back to the web page.
            intent.setPackage("com.android.vending")
            SSShared.appctx.startActivity(intent)
            true
        } catch (e: Exception) {
            logger.error("", e)
            false
        }
    }

    private fun launchMarketSamsungStore(marketAppId: String): Boolean {
        return try {
            val intent = Intent()
            intent.data = Uri.parse("samsungapps://ProductDetail/${marketAppId}")
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            SSShared.appctx.startActivity(intent)
            true
        } catch (e: Exception) {
            logger.error("", e)
            false
        }
    }

    private fun launchMarketAmazonStore(marketAppId: String): Boolean {
        return try {
            val intent = Intent()
            if (marketAppId.contains(".")) {
                intent.data = Uri.parse("amzn://apps/android?p=${marketAppId}")
            } else {
                intent.data = Uri.parse("amzn://apps/android?asin=${marketAppId}")
            }
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            SSShared.appctx.startActivity(intent)
            true
        } catch (e: Exception) {
            logger.error("", e)
            false
        }
    }

}
