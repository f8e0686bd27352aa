/*
 * Wraps AndroidX activity-result registration for the PinkfongID login and profile screens. Each
 * subclass registers a StartActivityForResult launcher in onCreate under its own fixed key and
 * passes results to the caller's callback. Login turns the result code and data into a
 * PinkfongID.LoginResult, while ShowProfile only signals that the screen closed. onCreate must run
 * before any launch method, because the launcher is a lateinit set only there.
 */
package kr.co.sysavan.pinkfongid

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

sealed class PinkfongIDActivityResultLauncher {
    class Login(
        private val registry: ActivityResultRegistry,
        private val callback: (PinkfongID.LoginResult) -> Unit
    ) : PinkfongIDActivityResultLauncher(), DefaultLifecycleObserver {
        /**
         * Reading this before onCreate throws UninitializedPropertyAccessException, so a launch
         * call made too early fails instead of doing nothing.
         */
        private lateinit var launcher: ActivityResultLauncher<Intent>
        override fun onCreate(owner: LifecycleOwner) {
            launcher = registry.register(
                "PIDLogin",
                owner,
                ActivityResultContracts.StartActivityForResult()
            ) {
                val loginResult = PinkfongID.LoginResult.fromOnActivityResult(it.resultCode, it.data)
                callback(loginResult)
            }
        }

        fun launchLogin(signupFirst: Boolean = false) {
            launchLoginInternal(signupFirst, false)
        }

        fun launchLoginWithLocalWebBrowser(signupFirst: Boolean = false) {
            launchLoginInternal(signupFirst, true)
        }

        private fun launchLoginInternal(
            signupFirst: Boolean,
            useLocalWebBrowser: Boolean
        ) {
            // A start within 2000 ms of the last recorded start is dropped.
            // PinkfongID.authStartFlowTime is shared, so the check spans every Login instance.
            // Example: last start at 10000 and now at 11500 gives 1500, so the call returns.
            if (System.currentTimeMillis() - PinkfongID.authStartFlowTime < 2000L) {
                return  // DoubleClick면 무시
            }
            PinkfongID.authStartFlowTime = System.currentTimeMillis()

            val intent =
                PinkfongID.getIntentToLoginWithActivityForResult(signupFirst, useLocalWebBrowser)
            launcher.launch(intent)
        }
    }

    class ShowProfile(
        private val registry: ActivityResultRegistry,
        private val callback: () -> Unit
    ) : PinkfongIDActivityResultLauncher(), DefaultLifecycleObserver {
        private lateinit var launcher: ActivityResultLauncher<Intent>
        override fun onCreate(owner: LifecycleOwner) {
            launcher = registry.register(
                "PIDProfile",
                owner,
                ActivityResultContracts.StartActivityForResult()
            ) {
                callback()
            }
        }

        fun launchShowProfile() {
            // The intent is built and launched inside the token callback, so the profile opens
            // only after the access token arrives.
            PinkfongID.fetchAccessTokenAsync(true) {
                val intent = PinkfongID.getShowProfilePageIntent(it.accessToken)
                launcher.launch(intent)
            }
        }

        fun launchShowProfileWithLocalWebBrowser() {
            PinkfongID.fetchAccessTokenAsync(true) {
                val intent = PinkfongID.getShowProfilePageIntent(it.accessToken, true)
                launcher.launch(intent)
            }
        }
    }
}
