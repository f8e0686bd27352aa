@file:JvmName("MembershipActivityResultLauncherKt")

package kr.co.sysavan.pinkfongid.membership

import androidx.appcompat.app.AppCompatActivity

/**
 * 회원모듈 페이지 Activity 실행 함수
 *
 * 해당 함수가 호출된 Activity에서만 사용할 수 있습니다.
 *
 * @param callback 회원모듈페이지 종료 후 실행할 함수 [MembershipActivityResultLauncher.MembershipPage]
 */
fun AppCompatActivity.registerMembershipPageActivityResult(callback: () -> Unit): MembershipActivityResultLauncher.MembershipPage {
    // Registers at once, so call this from onCreate or a field initializer, before the activity
    // reaches STARTED.
    return MembershipActivityResultLauncher.MembershipPage(activityResultRegistry, callback).also { it.onCreate(this) }
}
