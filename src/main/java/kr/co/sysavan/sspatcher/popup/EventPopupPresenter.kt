/*
 * Shows one PatcherEvent through EventPopupDialog and turns the dialog's close callback into the
 * result of a suspend call. show() runs on the main thread and suspends until the dialog closes,
 * the dialog fails to show, or the caller cancels. On a successful show, showPopup records an
 * exposure, or clears the linked-event properties for a linked event. When the popup closes,
 * handleOnEventPopupClosed logs web events, counts OK clicks and may launch the event URL. Counter
 * updates run fire-and-forget on a separate IO scope as a read-modify-write per eventId.
 */
package kr.co.sysavan.sspatcher.popup

import android.net.Uri
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.ktx.launch
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.db.PatcherDatabase
import kr.co.sysavan.sspatcher.db.entity.EventPopupRecord
import kr.co.sysavan.sspatcher.vo.PatcherEvent
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * 하나의 이벤트를 화면에 표시하기 위한 클래스
 */
class EventPopupPresenter(
    private val event: PatcherEvent,
    private val eventPopupDialog: EventPopupDialog
) {
    /**
     * This scope is not tied to the caller's coroutine, so DB writes still finish after show()
     * returns or is cancelled. SupervisorJob keeps one failed write from cancelling the others.
     */
    private val dbScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * okBtnClicked is false when the popup was closed with the close (x) button instead of OK.
     */
    data class ShowResult(val event: PatcherEvent, val okBtnClicked: Boolean)

    private fun showPopup(
        autoLaunch: Boolean,
        onPopupClosed: (Boolean) -> Unit
    ): Boolean {
        // Any exception from showing the dialog or starting the DB update is logged and reported
        // as not shown, which makes show() resume with null.
        try {
            val shown = eventPopupDialog.show(this.event) { okBtnClicked ->
                // okBtnClicked = 우측 x 버튼 누른 지, ok 버튼 누른지 여부
                handleOnEventPopupClosed(okBtnClicked, autoLaunch)
                onPopupClosed(okBtnClicked)
            }

            if (shown) {
                // 링크 이벤트가 아닐 때만 노출 카운트 증가
                if (!event.isLinkedEvent()) {
                    updateDb(event, incExposeCount = true)
                } else {
                    // 링크 이벤트를 보여줬으므로 링크 정보를 초기화
                    SSAppProperty.propLinkedPopupEventIdPrefix = ""
                    SSAppProperty.propLinkedPopupEventExpiredTime = 0
                }
            }
            return shown
        } catch (e: Throwable) {
            SSPatcher.logger.error("", e)
            return false
        }
    }

    /**
     * 이벤트 팝업을 보여주는 함수
     * 코루틴 사용 권장
     */
    suspend fun show(
        autoLaunch: Boolean = true
    ): ShowResult? = withContext(Dispatchers.Main) {
        // The continuation is resumed from one of two places: with a ShowResult from the close
        // callback, or with null when the dialog could not be shown.
        suspendCancellableCoroutine { continuation ->
          showPopup(
                autoLaunch,
                onPopupClosed = { okBtnClicked ->
                    // Do not resume if coroutine is cancelled due to timeout
                    runCatching {
                        // runCatching keeps any exception thrown by resume from escaping into the
                        // dialog's close callback.
                        continuation.resume(ShowResult(event, okBtnClicked))
                    }
                }
            ).let {
                if (!it) {
                    continuation.resume(null)
                }
            }

            // If the caller cancels, for example through a timeout, the dialog is force-closed so
            // it does not stay on screen without anyone waiting for its result.
            continuation.invokeOnCancellation {
                eventPopupDialog.forceClose() // hide dialog.
            }
        }
    }

    /**
     * On OK, the click count and two web-log events are recorded before the URL is opened. On
     * close, only one log event is recorded.
     */
    private fun handleOnEventPopupClosed(okBtnClicked: Boolean, autoLaunch: Boolean) {
        if(okBtnClicked) {
            updateDb(event, incOkClickCount = true)
            SSWebLog.logEvent("patcher_event") {
                put("event_id", event.eventId)
                put("button", "ok")
            }

            SSWebLog.logEvent("patcher_event_ok") {
                put("event_id", event.eventId)
                // type is "url" when the event URL differs from conditionCheckScheme, and "scheme"
                // when the two are equal.
                if (event.url != event.conditionCheckScheme) {
                    put("type", "url")
                }else{
                    put("type", "scheme")
                }
            }

            if (autoLaunch) {
                // Any failure to parse or launch the UTM-tagged URI is silently ignored.
                runCatching {
                    val uri = Uri.parse(event.getUrlWithUTM())
                    uri.launch()
                }
            }
        } else {
            SSWebLog.logEvent("patcher_event") {
                put("event_id", event.eventId)
                put("button", "close")
            }
        }
    }

    private fun updateDb(
        event: PatcherEvent,
        incExposeCount: Boolean = false,
        incOkClickCount: Boolean = false
    ) {
        dbScope.launch {
            val db = PatcherDatabase.getInstance()
            val eventPopupRecordDao = db.eventPopupRecordDao()
            // An event with no stored row starts from the EventPopupRecord defaults for its
            // eventId.
            val lastRecord = eventPopupRecordDao.get(event.eventId) ?: EventPopupRecord(event.eventId)
            // Example: a stored record with exposedCount 2 and okClickCount 0 becomes 3/0 with
            // lastExposedTime set to now on an exposure. On an OK click it becomes 2/1 and keeps
            // the old lastExposedTime.
            val newRecord = lastRecord.copy(
                exposedCount = lastRecord.exposedCount + (if (incExposeCount) 1 else 0),
                okClickCount = lastRecord.okClickCount + (if (incOkClickCount) 1 else 0),
                lastExposedTime = if (incExposeCount) System.currentTimeMillis()
                else lastRecord.lastExposedTime
            )
            eventPopupRecordDao.insertOrUpdate(newRecord)
        }
    }
}
