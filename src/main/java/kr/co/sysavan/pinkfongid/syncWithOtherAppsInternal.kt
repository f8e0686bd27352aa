package kr.co.sysavan.pinkfongid

import android.content.ContentValues

internal suspend fun syncWithOtherAppsBlock() {
    val otherSVs = PIDAuthStateShareProvider.getSharedValues()
    val prefSVs = PIDAuthStateShareProvider.queryPrefer() ?: ContentValues()

    // 업데이트 시간값을 비교해서, 더 최신인 쪽의 값으로 맞춘다.
    val kUpdateTime = "__UPDATE_TIME__"
    val prefUpdateTime = prefSVs.getAsLong(kUpdateTime) ?: 0L
    val otherUpdateTime = otherSVs.getAsLong(kUpdateTime) ?: 0L
    val now = System.currentTimeMillis()
    // A missing time counts as 0. Example: pref 100, other 50, now 200 pushes pref out; a pref
    // time later than now is never pushed.
    val needsUpdateOthers =
        otherUpdateTime == 0L && prefUpdateTime > 0L || otherUpdateTime < prefUpdateTime && prefUpdateTime <= now
    val needsUpdateSelf = otherUpdateTime > 0L && (otherUpdateTime > prefUpdateTime || prefUpdateTime > now)
    when {
        needsUpdateOthers -> {
            // prefer 쪽 값이 더 최신이면 공유 값을 그 값으로 갱신한다.
            PIDAuthStateShareProvider.setSharedValue(prefSVs, false)
        }

        needsUpdateSelf -> {
            // 공유 값이 더 최신이면 그 값을 모두에게 반영한다.
            PIDAuthStateShareProvider.updateToAll(otherSVs)
        }
    }
    // Runs in every case, even when neither side was updated.
    PinkfongID.syncFromSharedValue()
}
