/*
 * Applies a token response or error to the shared AuthState, then writes the resulting refresh
 * token, user ID and email into the shared values. User ID and email come from the access token's
 * JWT payload. An invalid_grant error with no response clears all three, as on logout. The shared
 * store is written only when something changed, and syncing with other apps follows in every case.
 */
package kr.co.sysavan.pinkfongid

import android.content.ContentValues

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.TokenResponse

import org.json.JSONObject

internal suspend fun updateAfterTokenResponse(
    response: TokenResponse?, ex: AuthorizationException?
): AuthState {
    val authState = PinkfongID.authState
    authState.update(response, ex)
    PinkfongID.replaceAuthState(authState)

    // 새 AuthState가 만들어지고, 저장을 해야하니, 공유를 업데이트 하도록 한다.
    val prefSVs = PIDAuthStateShareProvider.getSharedValues()
    // Works on a copy so prefSVs keeps the old values for the change check below.
    val copiedSVs = ContentValues(prefSVs)
    if (response != null) {
        // A refresh answer without a new refresh token keeps the one the auth state holds.
        copiedSVs.put(
            "REFRESH_TOKEN",
            response.refreshToken ?: authState.refreshToken
        )
        if (!response.accessToken.isNullOrEmpty()) {
            val decodedJwtParts = response.accessToken!!.split('.')
            // Index 1 is the JWT payload: "h.p.s" splits into 3 parts, while a token without dots
            // gives 1 part and is skipped.
            if (decodedJwtParts.size > 1) {
                try {
                    val jsonBody: JSONObject = Utils.parseJwtSection(decodedJwtParts[1])
                    copiedSVs.put(
                        "USERID",
                        jsonBody.optLong("user_id", PinkfongID.userID)
                    )
                    copiedSVs.put(
                        "EMAIL",
                        jsonBody.optString("email", PinkfongID.userEmail)
                    )
                } catch (e: Exception) {
                    // On a parse failure USERID and EMAIL are left as they were, but the refresh
                    // token put above stays.
                    PinkfongID.logger.error("", e)
                }
            }
        }
    } else if (ex != null && ex.error == "invalid_grant") {
        // 토큰 응답이 없고, ex가 invalid grant인경우 저장된 값을 초기화
        // 로그아웃 상황 처리
        PinkfongID.logger.error("updateAfterTokenResponse. error: invalid_grant")
        copiedSVs.put("REFRESH_TOKEN", "")
        copiedSVs.put("USERID", 0L)
        copiedSVs.put("EMAIL", "")
    }
    // ContentValues compares by contents, so a copy identical to the stored values skips the
    // write.
    if (copiedSVs != prefSVs) {
        PIDAuthStateShareProvider.setSharedValue(copiedSVs, true)
    }
    PinkfongID.syncWithOtherApps()
    return authState
}
