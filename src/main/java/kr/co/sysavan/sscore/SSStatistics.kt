/*
 * Keeps app usage statistics (launch count, days with a launch, first and last launch time, total
 * foreground seconds) in a Preferences DataStore and offers blocking getters for them. initialize
 * ties repeatOnForeground to the process lifecycle, so it runs on Dispatchers.IO each time the
 * process reaches STARTED. That run counts a launch through onAppLaunched only after the 30-minute
 * gap has passed. It then adds foreground seconds every minute and adds the remainder when it is
 * cancelled. onAppExit sets flagOnAppExit before cancelling the job, so the finally block skips
 * that final save on exit.
 */
package kr.co.sysavan.sscore

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 사용자 Statistics를 수집 업데이트 하고 요청받았을때 제공한다.
 */
object SSStatistics {

    private val logger = SSLogger.getLogger {  }

    private val initializeFlag = SSInitializeFlag()

    /**
     * 30 * 60f = 1800 seconds, passed as a Float to isElapsed to decide whether a foreground start
     * counts as a new launch.
     */
    private const val APPLAUNCH_INTERVAL_SECONDS = 30 * 60f // 30분

    @Volatile
    private var flagOnAppExit = false
    /**
     * Overwritten on every STARTED round, so it refers only to the latest foreground job, which
     * onAppExit cancels.
     */
    private var repeatOnForegroundJob: Job? = null

    private val timeLapseFromLastSession = SSTimeLapseChecker()

    /**
     * An unreadable file is replaced with empty preferences, so every getter then falls back to
     * its default.
     */
    private val Context.ssStatisticsDataStore: DataStore<Preferences> by preferencesDataStore(
        name = "SSStatistics",
        corruptionHandler = ReplaceFileCorruptionHandler(
            produceNewData = { ex ->
                Log.w("SSStatistics", "DataStore corrupted; resetting.")
                emptyPreferences()
            }
        )
    )

    /**
     * SSShared.appctx must be set before this object is first touched, because the initializer of
     * lastLaunchTimeInMillis below runs a blocking read through this store.
     */
    private val statsStore by lazy { SSShared.appctx.ssStatisticsDataStore }

    /**
     * datastore를 이용하여 저장되는 수집 정보들
     */
    private val TOTAL_LAUNCH_COUNT = intPreferencesKey("TOTAL_LAUNCH_COUNT")
    private val DAILY_LAUNCH_COUNT = intPreferencesKey("DAILY_LAUNCH_COUNT")
    /**
     * Overwritten on each counted launch; lastLaunchTimeInMillis keeps the value from before that
     * overwrite.
     */
    private val LAST_LAUNCH_TIMEINMILLIS = longPreferencesKey("LAST_LAUNCH_TIMEINMILLIS")
    private val TOTAL_SESSION_SECONDS = longPreferencesKey("TOTAL_SESSION_SECONDS")
    // 최초 실행 시간
    private val FIRST_LAUNCH_TIMEINMILLIS = longPreferencesKey("FIRST_LAUNCH_TIMEINMILLIS")

    // 마지막 실행 시간 (캐싱)
    var lastLaunchTimeInMillis : Long? = getStoreData(LAST_LAUNCH_TIMEINMILLIS)
        internal set

    /**
     * Takes one snapshot from the data flow; returns null when the key was never written.
     */
    private suspend fun <T> getStoreDataAwait(key: Preferences.Key<T>): T?
        = statsStore.data.map { it[key] }.first()

    /**
     * runBlocking suspends nothing: it blocks the calling thread until the store has been read,
     * which is the case for every public getter.
     */
    private fun<T> getStoreData(key: Preferences.Key<T>): T? = runBlocking { getStoreDataAwait(key) }

    /**
     * 총 실행 회수
     */
    fun getTotalLaunchCount(): Int = getStoreData(TOTAL_LAUNCH_COUNT) ?: 0

    /**
     * 실행된 날의 수 (날짜가 바뀐 뒤 첫 실행마다 증가)
     */
    fun getDailyLaunchCount(): Int = getStoreData(DAILY_LAUNCH_COUNT) ?: 0

    /**
     * 최초 실행 시간 (저장된 값이 없으면 현재 시간)
     */
    fun getFirstLaunchTimeInMillis(): Long = getStoreData(FIRST_LAUNCH_TIMEINMILLIS) ?: System.currentTimeMillis()


    /**
     * 전체 세션 시간
     */
    fun getTotalSessionSeconds(): Long = getStoreData(TOTAL_SESSION_SECONDS) ?: 0


    /**
     * 통계 수집을 초기화한다.
     *
     */

    internal fun initialize() {

        initializeFlag.initializeOnce {

            // app foreground시 이벤트 실행
            val owner = ProcessLifecycleOwner.get()
            owner.lifecycleScope.launch {
                // Loads the store once before collection starts; runCatching keeps a read failure
                // from stopping the lifecycle setup.
                runCatching { statsStore.data.first() } // force load once
                // The block starts at STARTED and is cancelled below it, and the child launched
                // inside is cancelled with it, which runs the finally block in repeatOnForeground.
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    repeatOnForegroundJob = launch(Dispatchers.IO) { repeatOnForeground() }
                }
            }
            // app exit 전 이벤트 추가
            SSCore.addExitAppPreHandler {
                onAppExit()
            }

        } // end of initializeOnce

    }

    private suspend fun initFirstLaunchTimeInMillis(): Long {
        // 최초 실행 시간
        var firstLaunchedTimeInMillis = getStoreDataAwait(FIRST_LAUNCH_TIMEINMILLIS) ?: 0
        // A stored 0 is treated the same as no value.
        if ( firstLaunchedTimeInMillis == 0L ) {
            // 기존 데이타 복원이 있다면
            firstLaunchedTimeInMillis = SSShared.appctx
                .getSharedPreferences("sspatcher", Context.MODE_PRIVATE)
                .getLong("info_first_launched_time_millis", System.currentTimeMillis())
            // Persisted even when the value is the current time, so later reads return the same
            // first-launch time.
            statsStore.edit { it[FIRST_LAUNCH_TIMEINMILLIS] = firstLaunchedTimeInMillis }
        }
        return firstLaunchedTimeInMillis
    }

    /**
     * app foreground시 작업
     */
    private suspend fun repeatOnForeground() {
        logger.verbose("repeatOnForeground() start")

        // Cleared on each start because an earlier onAppExit left it true.
        flagOnAppExit = false

        if (timeLapseFromLastSession.isElapsed(APPLAUNCH_INTERVAL_SECONDS)) {
            onAppLaunched()
            timeLapseFromLastSession.resetByNow()
        }

        printStats()

        // Reset after each save so every tick adds only the seconds since the previous save.
        val checker = SSTimeLapseChecker(true)
        try {
            while (currentCoroutineContext().isActive) {
                // One tick every 60,000 ms; a 150-second session gets two ticks of about 60
                // seconds, and the finally block adds the last 30.
                delay(1 * 60 * 1000)
                statsStore.edit {
                    val totalSessionSecondsValue = (it[TOTAL_SESSION_SECONDS] ?: 0) + checker.getElapsedSeconds()
                    it[TOTAL_SESSION_SECONDS] = totalSessionSecondsValue
                    logger.verbose("totalSessionSeconds : ${totalSessionSecondsValue}")
                }
                checker.resetByNow()
            }
        } finally {
            // Without NonCancellable, the suspending edit would throw at once because the
            // coroutine is already cancelled here.
            withContext(NonCancellable) {
                // onAppExit 로 종료된 경우가 아니면 남은 세션 시간을 저장
                if ( flagOnAppExit.not() ) {
                    timeLapseFromLastSession.resetByNow()
                    statsStore.edit {
                        val totalSessionSecondsValue = (it[TOTAL_SESSION_SECONDS] ?: 0) + checker.getElapsedSeconds()
                        it[TOTAL_SESSION_SECONDS] = totalSessionSecondsValue
                        logger.verbose("totalSessionSeconds : ${totalSessionSecondsValue}")
                    }
                }
            }
            logger.verbose("repeatOnForeground() end")
        }
    }

    /**
     * app 실행시 작업
     */
    private suspend fun onAppLaunched() {
        logger.debug("onAppLaunched")

        // 최초 실행 시간
        initFirstLaunchTimeInMillis()

        // Read before the edit below overwrites it, so the cached value is the previous launch
        // time.
        this.lastLaunchTimeInMillis = getStoreDataAwait(LAST_LAUNCH_TIMEINMILLIS)

        statsStore.edit {
            // 오늘날짜와 마지막 실행날짜가 다른경우 체크 후 dailyLaunchCount 증가 저장
            val lastLaunchTime = Date(it[LAST_LAUNCH_TIMEINMILLIS] ?: 0)
            val todayDate = Calendar.getInstance().time
            val dateFormat = SimpleDateFormat.getDateInstance()
            // Compares default-locale date strings: a last launch at 23:50 yesterday and a start
            // at 00:10 today differ, so the day count grows; with no stored value, epoch 0 formats
            // as a different day, so the first launch counts as day 1.
            if(dateFormat.format(lastLaunchTime) != dateFormat.format(todayDate)) {
                val dailyLaunchCount = it[DAILY_LAUNCH_COUNT] ?: 0
                it[DAILY_LAUNCH_COUNT] = dailyLaunchCount + 1
            }
            // 실행 시간 저장
            it[LAST_LAUNCH_TIMEINMILLIS] = todayDate.time
            // 실행회수 증가 저장
            val totalLaunchCount = it[TOTAL_LAUNCH_COUNT] ?: 0
            // The total grows on every counted launch, whether or not the day changed.
            it[TOTAL_LAUNCH_COUNT] = totalLaunchCount + 1
        }

    }

    /**
     * app exit되기전 작업
     */
    private fun onAppExit() {
        logger.debug("onAppExit() start")

        // foreground 작업 중지
        flagOnAppExit = true

        runCatching {
            // Runs after flagOnAppExit is set, so the finally block of the cancelled job sees true
            // and saves no remainder.
            repeatOnForegroundJob?.cancel()
        }
        // Uses resetByZero instead of the resetByNow that the normal session end uses.
        timeLapseFromLastSession.resetByZero()

        logger.debug("onAppExit() end")

    }


    /**
     * Each key is read separately, so the logged values may come from different snapshots; a
     * missing first-launch time is logged as the epoch date.
     */
    private suspend fun printStats() {
        val dateFormat = DateFormat.getInstance()
        val firstLaunchTime = getStoreDataAwait(FIRST_LAUNCH_TIMEINMILLIS) ?: 0
        val lastLaunchTime = getStoreDataAwait(LAST_LAUNCH_TIMEINMILLIS)
        val totalLaunchCount = getStoreDataAwait(TOTAL_LAUNCH_COUNT) ?: 0
        val dailyLaunchCount = getStoreDataAwait(DAILY_LAUNCH_COUNT) ?: 0
        val totalSessionSeconds = getStoreDataAwait(TOTAL_SESSION_SECONDS) ?: 0
        logger.verbose("firstLaunchTime : ${dateFormat.format(Date(firstLaunchTime))}")
        logger.verbose("lastLaunchTime : ${if (lastLaunchTime != null) dateFormat.format(Date(lastLaunchTime)) else "None"}")
        logger.verbose("totalLaunchCount : ${totalLaunchCount}")
        logger.verbose("dailyLaunchCount : ${dailyLaunchCount}")
        logger.verbose("totalSessionSeconds : ${totalSessionSeconds}")
    }

}
