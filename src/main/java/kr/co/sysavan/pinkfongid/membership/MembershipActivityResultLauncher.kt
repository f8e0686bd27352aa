package kr.co.sysavan.pinkfongid.membership

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kr.co.sysavan.sscore.SSShared

/**
 * 회원모듈 페이지의 Activity 호출 결과를 리턴하는 객체
 *
 * 결과값과 관계없이 페이지가 종료되는 경우 콜백을 무조건 실행합니다.
 */
sealed class MembershipActivityResultLauncher {

    /**
     * 회원 모듈 페이지의 Activity 호출 결과를 리턴하기 위한 객체
     *
     * [ActivityResultRegistry.register] 에 사용 되는 키 값이 겹치면 받을 수 없어서, 별도의 키값을 사용
     *
     * @param registry 결과 콜백을 등록할 [ActivityResultRegistry]
     * @param callback 회원 모듈 페이지가 종료된 후 실행할 콜백 [callback]
     */
    class MembershipPage(private val registry: ActivityResultRegistry, private val callback: () -> Unit) :
        MembershipActivityResultLauncher(),
        DefaultLifecycleObserver {

        /**
         * [launchMembershipPage] 에서 사용할 객체
         */
        private lateinit var launcher: ActivityResultLauncher<Intent>

        /**
         * Called directly by registerMembershipPageActivityResult, not by a lifecycle event.
         * Registering with a LifecycleOwner fails once it is STARTED, so this must run before the
         * activity starts.
         */
        override fun onCreate(owner: LifecycleOwner) {
            // Fixed key, so this registration shares its key with any other MembershipPage on the
            // same registry.
            launcher = registry.register(
                "MembershipPage",
                owner,
                ActivityResultContracts.StartActivityForResult(),
                ActivityResultCallback<ActivityResult> {
                    // Runs for every result code, including cancel. The returned result data is
                    // ignored.
                    callback.invoke()
                },
            )
        }

        /**
         * 회원 모듈 페이지를 실행합니다.
         *
         * @param bundle 회원 모듈 페이지를 호출할 때 전달 할 설정값
         */
        fun launchMembershipPage(bundle: Bundle? = null) {
            // Throws if onCreate has not run yet, because launcher is lateinit.
            launcher.launch(MembershipManager.getMembershipPageIntent(SSShared.appctx, bundle))
        }
    }
}
