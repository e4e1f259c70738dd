/*
 * Reacts to battery broadcasts by turning the level and scale extras into a percentage and picking
 * one of three paths. When not charging, it clears notifications and reports UNSET. When charging
 * below the threshold, it shows the start notification and reports SET. When at or above the
 * threshold, and active, and not notified in the last five minutes, it fires an alarm or a
 * notification, reports ALREADY_TOO_HIGH and records the time. The receiving context is cast to
 * RefreshStatus, so it must implement that interface.
 */
package com.dalverio.chalrm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import androidx.core.content.ContextCompat
import org.threeten.bp.LocalDateTime

/**
 * broadcast receiver responds to changes in charging state.
 */
class ChargingReceiver : BroadcastReceiver() {
    val _notificationMgr: NotificationMgr = NotificationMgrImpl()
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        (context as RefreshStatus).apply {
            // A missing intent or status extra yields -1, which counts as not charging.
            val isCharging = ((intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1 ) == BatteryManager.BATTERY_STATUS_CHARGING)
            // For example, level 45 of scale 50 gives 4500 / 50 = 90.0. A null intent gives null,
            // which skips the threshold branch.
            val amtCharge = intent?.let {
                val batteryLevel = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val batteryMax = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                (batteryLevel * 100).toFloat() / batteryMax.toFloat()
            }

            if (isCharging) {
                if (amtCharge != null && amtCharge >= Configuration.userPercentage) {
                    val lastNotify = Configuration.lastNotify
                    // Five-minute quiet window. After a notice at 12:00, a broadcast at 12:04
                    // returns here without refreshing, while one at 12:06 goes on.
                    if (lastNotify != null && lastNotify.plusMinutes(5).compareTo(
                            LocalDateTime.now()
                        ) >= 0
                    ) {
                        return
                    }

                    // When inactive, nothing fires and lastNotify stays unchanged, so the quiet
                    // window does not start.
                    if (Configuration.active) {
                        if (Configuration.userNotifyType == NotifyType.Alarm) {
                            Configuration.notificationManager?.cancelAll()
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val alarmIntentService =
                                    Intent(context, AlarmService::class.java)

                                // On Q and later the activity is reached through AlarmService's
                                // full-screen notification instead of being started directly.
                                ContextCompat.startForegroundService(context,alarmIntentService)
                            } else {
                                val alarmIntent =
                                    Intent(context, AlarmActivity::class.java).apply {
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    }

                                ContextCompat.startActivity(context, alarmIntent, null)

                            }
                        } else {
                            // Removes only the start notification that notifyStart posts under tag
                            // "Started", id 1.
                            Configuration.notificationManager?.cancel("Started", 1)
                            _notificationMgr.notifyAlarm(context)
                        }

                        refresh(true, AlarmStatus.ALREADY_TOO_HIGH)
                        Configuration.lastNotify = LocalDateTime.now()
                    }
                } else {
                    // With force false, a notification that is already showing is not posted again
                    // on M and later.
                    _notificationMgr.notifyStart(context,false)

                    refresh(true, AlarmStatus.SET)
                }
            } else {
                Configuration.notificationManager?.cancelAll()
                refresh(false, AlarmStatus.UNSET)
            }
        }
    }

}
