package kr.co.sysavan.pinkfongid

import android.content.ContentValues

internal suspend fun syncWithOtherAppsBlock() {
    val sharedSVs = PIDAuthStateShareProvider.getSharedValues()
    val prefSVs = PIDAuthStateShareProvider.queryPrefer() ?: ContentValues()

    // 업데이트 시간값을 비교해서, 더 최신인 쪽의 값으로 맞춘다.
    val prefUpdateTime = prefSVs.getAsLong(PIDAuthStateShareProvider.KEYNAME_UPDATETIME) ?: 0L
    val sharedUpdateTime = sharedSVs.getAsLong(PIDAuthStateShareProvider.KEYNAME_UPDATETIME) ?: 0L
    val now = System.currentTimeMillis()
    // A missing time counts as 0. Example: pref 100, shared 50, now 200 takes pref in; a pref
    // time later than now is never taken in.
    val needsUpdateSelf =
        sharedUpdateTime == 0L && prefUpdateTime > 0L || sharedUpdateTime < prefUpdateTime && prefUpdateTime <= now
    val needsUpdateOthers = sharedUpdateTime > 0L && (sharedUpdateTime > prefUpdateTime || prefUpdateTime > now)
    when {
        needsUpdateSelf -> {
            // prefer 쪽 값이 더 최신이면 공유 값을 그 값으로 갱신한다.
            PIDAuthStateShareProvider.setSharedValue(prefSVs, false)
        }

        needsUpdateOthers -> {
            // 공유 값이 더 최신이면 그 값을 모두에게 반영한다.
            PIDAuthStateShareProvider.updateToAll(sharedSVs)
        }
    }
    // Runs in every case, even when neither side was updated.
    PinkfongID.syncFromSharedValue()
}
