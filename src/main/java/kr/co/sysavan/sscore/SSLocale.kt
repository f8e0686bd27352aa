package kr.co.sysavan.sscore

import java.util.Locale
import java.util.TimeZone

object SSLocale {
  private val locale
    get() = Locale.getDefault()

  val country: String
    get() = locale.country.uppercase(Locale.ROOT)

  /// Returns two-letters language code.
  /// for languages that have no ISO639-1 two-letter code, ISO639-2 code will be returned.
  val language: String
    get() = locale.language.lowercase(Locale.ROOT).let { lang ->
      when (lang) {
        "iw" -> "he"
        "in" -> "id"
        else -> lang
      }
    }

  val languageWithScript: String
    get() = language.let { lang ->
      val scriptCode = locale.script.let { if (it == "Hans" || it == "Hant") it else "" }.let { script ->
        if (lang == "zh" && script.isEmpty()) {
          // Chinese without an explicit script is inferred from region, e.g. zh_TW gives
          // "zh-Hant", zh_CN gives "zh-Hans".
          when (country) {
            "HK", "MO", "TW" -> "Hant"
            else -> "Hans"
          }
        }
        else {
          script
        }
      }
      if (scriptCode.isNotEmpty()) {
        "$lang-$scriptCode"
      }
      else {
        lang
      }
    }

  /// Returns current timezone seconds offset.
  val timezoneSeconds: Int
    get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
}
