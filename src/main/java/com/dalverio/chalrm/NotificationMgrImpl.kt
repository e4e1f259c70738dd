/*
 * Builds the app's three notifications. The start notice is tagged "Started" with id 1 on the
 * default channel; it has a Cancel action sent to CancelReceiver and opens MainActivity with
 * doRefresh when tapped. The charged notice is tagged "Alarm" with id 2 and has sound and
 * vibration. The full-screen notification is returned rather than posted, so AlarmService can pass
 * it to startForeground. Posting goes through Configuration.notificationManager, so nothing is
 * shown while it is null. Distinct tag and id pairs let callers cancel one notice alone.
 */
package com.dalverio.chalrm

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat

class NotificationMgrImpl : NotificationMgr {
    //whether any notification of ours is showing
    fun checkExisting(): Boolean {
        // Counts every active notification of the app. The !! throws when the manager is null, and
        // activeNotifications needs API 23.
        return Configuration.notificationManager
            ?.activeNotifications
            ?.size!! > 0
    }

    /**
     * force true reposts even while a notice is showing; the same tag and id replace the existing
     * one.
     */
    override fun notifyStart(ctx: Context, force : Boolean) {
        if (!Configuration.active) {
            return
        }

        // && short-circuits, so checkExisting is called only on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkExisting() &&
            !force
        ) {
            //a notification is already showing
            return
        }

        // Cancel action goes to the CancelReceiver
        val cancelIntent = Intent(ctx, CancelReceiver::class.java)
        val cancelPendingIntent = PendingIntent.getBroadcast(ctx, 0, cancelIntent, 0)

        val builder = NotificationCompat.Builder(ctx, Configuration.notificationChannelDefault)
            .setSmallIcon(R.drawable.ic_notif_icon_i3)
            .setContentTitle("Charged Alarm")
            .setContentText(
                "${Configuration.userNotifyType} " +
                        "${if (Configuration.active) "active" else "Inactive"} at ${Configuration.userPercentage}% charge "
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .addAction(0, "Cancel", cancelPendingIntent)

        val intent = Intent(ctx, MainActivity::class.java).apply {
            putExtra(Configuration.extra_doRefresh, true)
        }

        // notifyAlarm uses the same request code and an equal intent, so both notices share one
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder.setContentIntent(pendingIntent)

        val notificationTag = "Started"
        val notificationId = 1
        Configuration.notificationManager?.notify(notificationTag, notificationId, builder.build())
    }

    override fun notifyAlarm(ctx: Context) {
        // Build the notification
        val builder = NotificationCompat.Builder(ctx, Configuration.notificationChannelAlarm)
            .setSmallIcon(R.drawable.ic_notif_icon_i3)
            .setContentTitle("Charged Alarm")
            .setVibrate(longArrayOf(0, 400, 200, 400))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentText("${Configuration.userNotifyType} charged to ${Configuration.userPercentage}% - disconnect! ")
            .setPriority(NotificationCompat.PRIORITY_MAX)


        // Create an explicit intent for an Activity in your app
        val intent = Intent(ctx, MainActivity::class.java).apply {
            putExtra(Configuration.extra_doRefresh, true)
        }

        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder.setContentIntent(pendingIntent)

        val alarmTag = "Alarm"
        val alarmId = 2
        Configuration.notificationManager?.notify(alarmTag, alarmId, builder.build())
    }

    /**
     * Tapping, or a full-screen launch, sends the given intent. setTimeoutAfter removes the notice
     * after 10 s.
     */
    override fun notifyFiredAlarm(ctx: Service, notify: Intent): Notification {
        val actPendIntent =
            PendingIntent.getActivity(ctx, 0, notify, 0)

        val notif = NotificationCompat.Builder(ctx, Configuration.notificationChannelFiringAlarm)
            .setContentTitle("Charged Alarm")
            .setContentText(
                "${Configuration.userNotifyType} charged to ${Configuration.userPercentage}% - disconnect!! "
            )
            .setSmallIcon(R.drawable.ic_notif_icon_i3)
            .setFullScreenIntent(actPendIntent, true)

            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setLights(Color.WHITE, 1000, 1000)
            .setTimeoutAfter(10000)
            .build()

        return notif
    }
}
