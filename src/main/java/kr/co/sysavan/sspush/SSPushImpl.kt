/*
 * Posts one notification per push message under the shared tag, on a channel that is created on
 * Android O and later. Tapping it opens SSPushNotificationClickedActivity with the message's data
 * as extras.
 */
package kr.co.sysavan.sspush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import kr.co.sysavan.sscore.SSShared

internal object SSPushImpl {
    const val NOTIFICATION_TAG = "sspush"
    private const val CHANNEL_ID = "sspush"

    /**
     * 알림을 올린다. 알림을 누르면 [SSPushNotificationClickedActivity] 가 [data] 를 받는다.
     */
    fun handleSSPushNoti(spei: SSPushExtInfo, data: Bundle) {
        val context = SSShared.appctx
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing id does not add a second one, so this can run on
        // every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.applicationInfo.loadLabel(context.packageManager), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Each message gets its own id, so a new message does not replace the previous one.
        val id = System.currentTimeMillis().toInt()
        val clickIntent = Intent(context, SSPushNotificationClickedActivity::class.java).putExtras(data)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(spei.title)
            .setContentText(spei.message)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(context, id, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            .build()
        // The tag lets resetBadgeCount find and cancel these notifications alone.
        manager.notify(NOTIFICATION_TAG, id, notification)
    }
}
