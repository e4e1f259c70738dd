package com.dalverio.chalrm

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Foreground service that brings up the alarm activity through a
 * full-screen notification.
 */
class AlarmService : Service() {
    private val _notificationMgr = NotificationMgrImpl()
    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // started from a service, so the activity needs a new task
        val i = Intent(this, AlarmActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        val notification = _notificationMgr.notifyFiredAlarm(this,i)


        // Id 3 keeps this apart from ids 1 and 2 used for the other notices.
        this.startForeground(3,notification)

        // Not recreated if the process is killed.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        // Also removes the foreground notification.
        stopForeground(true)
    }
}
