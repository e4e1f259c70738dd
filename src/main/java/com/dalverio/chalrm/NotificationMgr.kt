package com.dalverio.chalrm

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent

/**
 * Builds the status notice, the level-reached notice and the full-screen alarm notice.
 */
interface NotificationMgr {
    /**
     * Notify that we're setting up a notification
     */
    fun notifyStart(ctx: Context, force: Boolean)

    /**
     * Notify that we've reached the percent charge
     */
    fun notifyAlarm(ctx: Context)

    /**
     * Notify that the alarm has fired
     */
    fun notifyFiredAlarm(ctx: Service, notify:Intent): Notification
}
