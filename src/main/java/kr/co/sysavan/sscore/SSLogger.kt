/*
 * Keeps one logger per tag in a shared synchronized map and sends each message that passes the
 * per-logger flag and the minimum level to one replaceable handler, which writes to Logcat by
 * default. Every level method goes through the companion's writeLog, which fills in the minimum
 * level lazily on first use. The prefixTag and logHandler setters keep the handler's prefix equal
 * to the companion's, whichever one is set last.
 */
package kr.co.sysavan.sscore

import android.util.Log

class SSLogger private constructor(private val tag: String, var enabled: Boolean) {
    enum class Level(val value: Int, val logPriority: Int) {
        Verbose(1, Log.VERBOSE), // ~ Log.VERBOSE = 2
        Debug(2, Log.DEBUG),
        Info(3, Log.INFO),
        Warning(4, Log.WARN),
        Error(5, Log.ERROR),
        Fatal(6, Log.ERROR)
    }

    interface LogHandler {
        var prefixTag: String
        fun printLog(logger: SSLogger, lv: Level, msg: String, throwable: Throwable?)
    }

    object LogcatLogHandler : LogHandler {
        override var prefixTag = ""

        override fun printLog(logger: SSLogger, lv: Level, msg: String, throwable: Throwable?) {
            // With a throwable, its stack trace string goes on the next line, or
            // throwable.toString() if that string is blank. trimStart drops the leading newline
            // when msg is empty, so error("", e) prints just the trace.
            val log = if (throwable != null) {
                Log.getStackTraceString(throwable).let {
                    (if (it.isBlank()) {
                        "$msg\n$throwable"
                    } else {
                        "$msg\n$it"
                    }).trimStart('\n')
                }
            } else {
                msg
            }
            // The Logcat tag is the handler prefix followed by the logger tag, e.g. "App_" and
            // "SSMarket" give "App_SSMarket".
            Log.println(lv.logPriority, prefixTag + logger.tag, log)
        }
    }

    @JvmOverloads
    fun verbose(msg: String, th: Throwable? = null) {
        writeLog(this, Level.Verbose, msg, th)
    }

    @JvmOverloads
    fun debug(msg: String, th: Throwable? = null) {
        writeLog(this, Level.Debug, msg, th)
    }

    @JvmOverloads
    fun info(msg: String, th: Throwable? = null) {
        writeLog(this, Level.Info, msg, th)
    }

    @JvmOverloads
    fun warning(msg: String, th: Throwable? = null) {
        writeLog(this, Level.Warning, msg, th)
    }

    @JvmOverloads
    fun error(msg: String, th: Throwable? = null) {
        writeLog(this, Level.Error, msg, th)
    }

    @JvmOverloads
    fun fatal(msg: String, th: Throwable? = null) {
        writeLog(this, Level.Fatal, msg, th)
    }

    companion object {
        private var allLoggersEnabled: Boolean = true

        /**
         * If this is never set, the first enabled write fills it in from
         * SSCoreUtils.isAppDebuggable.
         */
        lateinit var minLoggingLevel: Level

        var prefixTag: String = ""
            set(value) {
                logHandler.prefixTag = value
                field = value
            }

        /**
         * Replacing the handler overwrites the new handler's own prefixTag with the current one.
         */
        var logHandler: LogHandler = LogcatLogHandler
            set(value) {
                value.prefixTag = prefixTag
                field = value
            }

        private val loggers = mutableMapOf<String, SSLogger>()

        private fun writeLog(logger: SSLogger, lv: Level, msg: String, throwable: Throwable?) {
            if (logger.enabled) {
                // Debuggable apps default to Verbose and other apps to Warning. If the check
                // throws, Verbose is used for this call only and the field stays unset, so the
                // next call tries again.
                val minLv: Level = if (!this::minLoggingLevel.isInitialized) {
                    runCatching {
                        if (SSCoreUtils.isAppDebuggable) Level.Verbose else Level.Warning
                    }.apply { if (isSuccess) minLoggingLevel = getOrThrow() }.getOrDefault(Level.Verbose)
                } else {
                    minLoggingLevel
                }

                // Filtering uses value, not logPriority. Fatal and Error share Log.ERROR but still
                // rank apart here.
                if (lv.value >= minLv.value) {
                    logHandler.printLog(logger, lv, msg, throwable)
                }
            }
        }

        /**
         * Sets the default for loggers created later and overwrites the flag on every existing
         * logger. Each logger's enabled can still be changed afterwards.
         */
        fun setAllLoggerEnabled(enabled: Boolean) {
            allLoggersEnabled = enabled
            synchronized(loggers) {
                loggers.values.forEach {
                    it.enabled = enabled
                }
            }
        }

        /**
         * The tag comes from the lambda's class name. "a.b.SSMarket$logger$2$1" is cut at the
         * first "$" and after the last dot to give "SSMarket", and "a.b.UtilsKt$x$1" gives
         * "Utils". The lambda is then called with the logger.
         */
        fun getLogger(func: (SSLogger) -> Unit): SSLogger {
            var funcName = func::class.java.name
            funcName = if (funcName.contains("Kt\$")) {
                funcName.substringBefore("Kt\$")
            } else if (funcName.contains("$")) {
                funcName.substringBefore("$")
            } else {
                funcName
            }
            return getLogger(funcName.substringAfterLast(".")).also { func(it) }
        }

        /**
         * The logger of the FCM push client.
         */
        fun createFcmLogger(): SSLogger = getLogger("SSPush_FCM")

        fun getLogger(tag: String): SSLogger {
            synchronized(loggers) {
                val logger = loggers[tag]
                if (logger != null) {
                    return logger
                }
                // A new logger takes the current allLoggersEnabled value. Later calls with the
                // same tag return this cached instance.
                val newLogger = SSLogger(tag, allLoggersEnabled)
                loggers[tag] = newLogger
                return newLogger
            }
        }
    }
}
