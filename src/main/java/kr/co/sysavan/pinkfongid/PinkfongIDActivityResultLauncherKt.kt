/*
 * Lets an AppCompatActivity register the PinkfongID launchers in one call. Each function builds a
 * launcher on the activity's registry and runs onCreate with the activity as owner, so the
 * launcher can launch at once. AndroidX rejects this registration once the activity is STARTED.
 */
@file:JvmName("PinkfongIDActivityResultLauncherKt")

package kr.co.sysavan.pinkfongid

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.registerPinkfongIDLoginActivityResult(callback: (PinkfongID.LoginResult) -> Unit): PinkfongIDActivityResultLauncher.Login {
    val launcher = PinkfongIDActivityResultLauncher.Login(activityResultRegistry, callback)
    launcher.onCreate(this)
    return launcher
}

fun AppCompatActivity.registerPinkfongIDShowProfileActivityResult(callback: () -> Unit): PinkfongIDActivityResultLauncher.ShowProfile {
    val launcher = PinkfongIDActivityResultLauncher.ShowProfile(activityResultRegistry, callback)
    launcher.onCreate(this)
    return launcher
}
