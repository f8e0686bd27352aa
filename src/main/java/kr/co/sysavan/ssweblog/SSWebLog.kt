package kr.co.sysavan.ssweblog

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.Keep
import androidx.core.content.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.TimeoutCancellationException
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSInitializeFlag
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.sscore.SSPendingSingleActor
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSTimeLapseChecker
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.packageInfo
import kr.co.sysavan.sscore.ktx.putOpt
import kr.co.sysavan.ssweblog.db.WebLogDatabase
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Keep
object SSWebLog {

    internal val logger = SSLogger.getLogger {  }

    private val initializeFlag = SSInitializeFlag()

    private var apiUrl: String = "https://log-receiver.example/app-logs"

    internal var autoLogNRUEnabled = true

    internal var autoLogStartAppEnabled = true

    internal var autoLogTTSEnabled = true

    private val appVersion: String? by lazy {
        SSShared.appctx.packageInfo.versionName
    }

    /**
     * 내부 로그 기록용 DAO
     * 서버로 전송 후 삭제된다
     */
    internal val db by lazy {
        // The first access to db blocks the calling thread until the DAO is obtained.
        runBlocking(Dispatchers.IO) {
            WebLogDatabase.getInstance().webLogEventDao()
        }
    }

    /**
     * UBID 등 사용자 데이터를 저장한다.
     */
    internal val prefs by lazy { SSShared.appctx.getSharedPreferences("ssweblog", Context.MODE_PRIVATE) }

    // DB Access 및 서버 통신용 스코프
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 서버 전송용 딜레이 처리
    private val pendingLauncher = SSPendingSingleActor(scope)

    // One send at a time: two senders would read and post the same oldest rows.
    private val sendMutex = Mutex()

    /**
     * 시작로그 트래킹. 10분에 1번만 발사한다
     */
    private val timeLapseLogStartApp = SSTimeLapseChecker()


    private fun isAutoInitialize(ctx: Context): Boolean {
        val metaData = ctx.packageManager.getApplicationInfo(
            ctx.packageName,
            PackageManager.GET_META_DATA
        ).metaData
        // Defaults to true when the key is missing, so auto-initialization is the default.
        return metaData?.getBoolean("ssweblog.auto_initialize", true) ?: true
    }

    @Keep
    @JvmStatic
    @Deprecated(message = "레거시 자바 지원")
    fun inst() = this

    /**
     * 수동 초기화
     * @param apiUrl 서버 API 주소 (전송할 URL 주소)
     * @param autoLogNRUEnabled // 신규 유저 판별 ubid 서버 전송
     * @param autoLogStartAppEnabled // start_app 서버 전송
     * @param autoLogTTSEnabled // 앱 사용시간 tts 서버 전송
     * 수동으로 초기화하려면 AndroidManifest.xml 에 아래 meta 설정이 필요함.
     * <meta-data
    android:name="ssweblog.auto_initialize"
    android:value="false" />
     */
    fun initialize(
        context: Context,
        apiUrl: String,
        autoLogNRUEnabled: Boolean = true,
        autoLogStartAppEnabled: Boolean = true,
        autoLogTTSEnabled: Boolean = true
    ) {
        // Throws IllegalStateException unless the manifest sets ssweblog.auto_initialize to false.
        // A missing key counts as true.
        check (!isAutoInitialize(context)) {
            "If you want to intialize manually, set \n<meta-data\n            android:name=\"ssweblog.auto_initialize\"\n            android:value=\"false\" />"
        }
        // These fields are set before initializeOnce, so a repeat call still changes the URL and
        // flags, but initializeCommon runs only once.
        this.apiUrl = apiUrl

        this.autoLogNRUEnabled = autoLogNRUEnabled
        this.autoLogStartAppEnabled = autoLogStartAppEnabled
        this.autoLogTTSEnabled = autoLogTTSEnabled

        initializeFlag.initializeOnce {
            initializeCommon()
        }
    }

    @Keep
    class AndroidXStartUpInitializer : Initializer<SSWebLog> {
        override fun create(context: Context): SSWebLog {
            logger.debug("AndroidXStartUpInitializer:create()")
            SSWebLog.initializeByStartupInitializer()
            return SSWebLog
        }

        /**
         * SSCore is initialized first because SSShared.appctx and appMetaData are read during
         * create.
         */
        override fun dependencies() = listOf(SSCore.AndroidXStartUpInitializer::class.java)
    }

    /**
     * 자동 초기화.
     * AndroidManifest.xml의 meta-data 정보를 이용하는 androidx.startup에 의해 호출됨.
     */
    internal fun initializeByStartupInitializer() {
        if ( ! isAutoInitialize(SSShared.appctx)) {
            return
        }
        initializeFlag.initializeOnce {
            // Each manifest key falls back to the current field value when absent.
            apiUrl = SSShared.appMetaData.getString("ssweblog.api_url", apiUrl)

            autoLogNRUEnabled = SSShared.appMetaData.getBoolean("ssweblog.auto_log_nru_enabled", autoLogNRUEnabled)

            autoLogStartAppEnabled = SSShared.appMetaData.getBoolean("ssweblog.auto_log_start_app_enabled", autoLogStartAppEnabled)

            autoLogTTSEnabled = SSShared.appMetaData.getBoolean("ssweblog.auto_log_tts_enabled", autoLogTTSEnabled)

            initializeCommon()
        }
    }

    /**
     * 공통 초기화 루틴
     */
    private fun initializeCommon() {
        logger.info("SSWebLog initialized.\napiUrl : $apiUrl \nautoLogNRUEnabled : $autoLogNRUEnabled \nautoLogStartAppEnabled : $autoLogStartAppEnabled \nautoLogTTSEnabled : $autoLogTTSEnabled")
        // Lifecycle observers must be added on the main thread. initializeOnce keeps
        // AutoLogManager from being registered twice.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AutoLogManager)
    }

    /**
     * APP의 첫기동 로그(UBID로그)를 아직 전송하지 않은 상태라면 전송한다.
     */
    fun logNRU() {
        if (!prefs.getBoolean("sent_ubid", false)) {
            logEvent("ubid")
            // The flag is set once the event has been handed to the async path, not after the
            // server confirms it.
            prefs.edit { putBoolean("sent_ubid", true) }
        }
    }

    /**
     * APP의 기동 시작 로그를 전송한다.
     * @param isPaidUser 유료 혹은 부분유료 결제 사용자 여부를 구분한다.
     */
    fun logStartApp(isPaidUser: Boolean = SSAppProperty.getPropPaidUser()) {
        timeLapseLogStartApp.run {
            // 10 × 60 = 600 seconds. resetByNow runs only after a log is sent, so skipped calls do
            // not push the window forward.
            if (!isElapsed(10f * 60f)) return
            logEvent("start_app", "pu" to if (isPaidUser) "y" else "n")
            resetByNow()
        }
    }

    /**
     * 앱 사용시간(TTS) 로깅.
     * @param seconds 사용 시간(초)
     * @param eventTimeString 직접 표시할 이벤트 시각 문자열. "yyyy-MM-dd HH:mm:ss" 형식이어야 한다. 지정하지 않으면 현재시각을 자동사용한다.
     */
    fun logTTS(seconds: Long, eventTimeString: String? = null) {
        _logTTS(seconds, eventTimeString)
    }

    internal fun _logTTS(seconds: Long, eventTimeString: String? = null) {
        // 24 hours is 86400 seconds, so values of 86400 or more are dropped. Negative values pass
        // this check.
        if (seconds < TimeUnit.HOURS.toSeconds(24L)) { // 혹시 몰라 24시간 넘어가면 로그 보내지 말자
            logger.info("logTTS: ${seconds}s")
            rawLogEvent("tts", eventTimeString = eventTimeString ?: getEventTimeStringNow(), printLog = false, params = mapOf("stime" to seconds), async = false)
        } else if (seconds >= TimeUnit.HOURS.toSeconds(24L)) {
            logger.warning("ignored logTTS. time is too large. ${seconds}s")
        }
    }

    /**
     * UBID를 전송한다.
     * 중복 전송되지 않으니 보낼때마다 NRU 중복 여부를 체크할 필요는 없어졌다.
     */
    @Deprecated(message = "자동으로 보내므로 삭제해도 됩니다.", level = DeprecationLevel.ERROR)
    fun sendUBID() {
        logNRU()
    }

    /**
     * 특정 Event의 Param과 Value를 서버로 전송한다.
     * 전송 자체는 로컬DB를 통해 처리되고, 발송 자체는 모아서 한번에 발송모드에 들어간다.
     */
    private fun rawLogEvent(event: String, eventTimeString: String = getEventTimeStringNow(), printLog: Boolean = true, params: Map<String, Any?>, async: Boolean = true) {
        try {
            val jsonObject = JSONObject().apply {
                put("event", event)
                put("time", eventTimeString)
                params.forEach { (key, value) ->
                    put(key, value)
                }
            }
            if (printLog) {
                logger.debug("logEvent: [$event] ${params.entries.joinToString(" , ") { "${it.key}=${it.value}" }}")
            }

            if ( ! async) {
                // Unlike the async path, this blocks the calling thread. The timeout covers both
                // the insert and the whole send loop, so the caller waits no more than 3000 ms.
                runBlocking {
                    try {
                        withTimeout(3000) { // 최대 3초대기후 포기.
                            db.insert(WebLogEvent(jsonObject.toString()))
                            sendLogsToServer()
                        }
                    } catch (e: TimeoutCancellationException) {
                        logger.error("sendLogsToServer() timeout")
                    }
                }
                return
            }

            // The event is written to the database before the send is reserved, so it stays there
            // if the send later fails.
            scope.launch {
                db.insert(WebLogEvent(jsonObject.toString()))
                reserveSendLogsToServer()
            }
        } catch (e: JSONException) {
            logger.debug("invalid json : event_id($event)")
        }
    }

    /**
     * Event 발송을 요청한다.
     * @param event 이벤트 ID
     * @param paramsBlock Map&lt;String, Any?&gt 컬렉션의 param을 추가한다. Map은 파라미터 발송용 Map이며, Map에 추가된 param들이 함께 발송된다.
     */
    fun logEvent(event: String, paramsBlock: MutableMap<String, Any?>.() -> Unit) {
        val params = mutableMapOf<String, Any?>().apply {
            // This covers both the block and rawLogEvent. If the block throws partway, nothing is
            // logged.
            runCatching {
                paramsBlock()

                // paramsBlock이 Exception을 발생시키는 경우, logEvent자체가 실패하지 않도록 해야한다.
                rawLogEvent(event, params = this)
            }
                .onFailure { error ->
                    logger.error("logEvent($event) { } threw exception.", error)
                }
        }
    }

    fun logEvent(event: String, params: Map<String, Any?>) {
        rawLogEvent(event, params = params)
    }

    fun logEvent(event: String) {
        rawLogEvent(event, params = mapOf())
    }

    fun logEvent(event: String, vararg params: Pair<String, Any?>) {
        rawLogEvent(event, params = params.toMap())
    }

    fun logEvent(event: String, key1: String, value1: Any?) {
        logEvent(event, key1 to value1)
    }

    @Deprecated(message = "use logEvent()")
    fun addEventLog(evt: String) {
        logEvent(evt)
    }
    @Deprecated(message = "logEvent()")
    fun addEventLog(evt: String, key1: String, value1: Any?) {
        logEvent(evt, key1 to value1)
    }
    @Deprecated(message = "logEvent()")
    fun addEventLog(evt: String, key1: String, value1: Any?, key2: String, value2: Any?) {
        logEvent(evt, key1 to value1, key2 to value2)
    }

    /**
     * 백그라운드에 임의로 로그 송신시도타이머를 돌린다.
     * 기본 2초 후 실행된다.
     *
     * @param delayedTimeMillis 발송딜레이시간
     */
    fun reserveSendLogsToServer(delayedTimeMillis: Long = 2000L) {
        pendingLauncher.launch(
            delayedTimeMillis = delayedTimeMillis,
            action = { sendLogsToServer() }
        )
    }

    /**
     * 대기중인 로그가 있다면 서버 전송을 시도한다.
     */
    private suspend fun sendLogsToServer(): Unit = sendMutex.withLock {
        // When offline, the rows stay in the database and nothing is rescheduled.
        if (!SSNetworkState.isNetworkConnected()) { // 네트워크가 연결되지 않은 상태면 캔슬
            return
        }

        // Sends at most 20 rows per request and keeps going until getAll returns an empty list. A
        // send or delete error leaves the loop at once.
        while (true) {
            val items: List<WebLogEvent> = db.getAll(20)
                .takeUnless { it.isEmpty() }
                ?: break // 더 이상 발송할 케이스가 없는 경우

            val jsonArray = JSONArray()
            jsonArray.run {
                items.forEach {
                    // A stored row whose text fails to parse is left out of the payload, so one
                    // bad row does not stop the rest of the batch.
                    runCatching { put(JSONObject(it.eventJson)) }
                }
            }
            val jsonObject = JSONObject().putOpt(
                "id"            to SSUDID.getSSUDIDAsync(),
                "cms_id"        to SSCore.cmsId,
                "app_id"        to SSCore.storeAppId,

                "lang"          to SSLocale.language,
                "timezone"      to "${SSLocale.timezoneSeconds}",

                "os"            to "android",
                "device"        to Build.DEVICE,
                "model"         to Build.MODEL,
                "os_ver"        to Build.VERSION.RELEASE.toString(),
                "app_ver"       to appVersion,
                "country"       to SSLocale.country.lowercase(Locale.ROOT),
                "variant"       to SSCore.ssVariant,
                "log"           to jsonArray,
            )

            try {
                // When no row in the batch parsed, no request is made and the code goes straight
                // to the deletion step.
                if (jsonArray.length() > 0) {
                    val body = okhttp3.FormBody.Builder()
                        .add("data", jsonObject.toString())
                        .build()
                    val request = okhttp3.Request.Builder()
                        .url(apiUrl)
                        .post(body)
                        .build()
                    SSShared.okhttp3Client.newCall(request)
                        .awaitSuccessfulOnly()

                    logger.debug("Sending logs was completed. event count:${jsonArray.length()}")
                    val objects = Array(jsonArray.length()) { jsonArray.get(it) }
                    objects.forEach { logger.verbose("- $it") }
                }
            } catch (e: Exception) {
                // The batch stays in the database and no retry is scheduled here. It is sent again
                // only when a later event reserves another send.
                logger.error("", e)
                // 오류발생시 즉시 종료. 재전송 이벤트를 등록하지도 않는다.
                return
            }

            // 성공시 이전 데이터를 DB에서 삭제한다.
            try {
                // Only the id of the last item in the batch is passed, so clearing the batch
                // depends on how deletes treats that id and on the order getAll returns rows.
                items.last().id
                    .let { db.deletes(it) }
            } catch (e: Exception) {
                logger.error("", e)
                return
            }
        }
    }

    /**
     * xxxx-xx-xx xx:xx:xx 형식의 현재 시간 문자열 반환
     */
    internal fun getEventTimeStringNow(): String {
        val calendar = Calendar.getInstance()
        // Locale.ROOT keeps the digits ASCII. Calendar.MONTH is zero-based, so January (0) is
        // written as 01.
        return String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND)
        )
    }
}
