/*
 * Process-wide preference keys, channel ids and mutable state shared by the receiver, the alarm
 * screen and the notification code. notificationManager and prefs start as null. Calls made
 * through ?. do nothing until they are set, while callers that use !! throw.
 */
package com.dalverio.chalrm

import android.app.NotificationManager
import android.content.SharedPreferences
import org.threeten.bp.LocalDateTime

/**
 * A bunch of globally used values.
 */
object Configuration {
    const val MyPREFERENCES = "com.dalverio.chalrm.cfg"

    const val notificationChannelDefault = "com.dalverio.chalrm.default"

    const val notificationChannelAlarm = "com.dalverio.chalrm.alarm"

    const val notificationChannelFiringAlarm = "com.dalverio.chalrm.firedalarm"


    const val keyPct = "pct"

    const val keyActive = "actv"

    const val keyType = "ntfTp"

    const val keyRingtone = "rng"

    const val keyRepeat = "rpt"

    const val extra_doRefresh = "doRefresh"


    const val defaultUserPercentage = 80

    /**
     * The receiver fires once the charge percentage is greater than or equal to this value.
     */
    var userPercentage = defaultUserPercentage

    var userNotifyType = NotifyType.Notification

    var active = true

    var isCharging = false

    /**
     * Time of the last alarm or notice; the receiver stays quiet for five minutes after it.
     */
    var lastNotify: LocalDateTime? = null

    var notificationManager: NotificationManager? = null

    var prefs: SharedPreferences? = null

    const val stateStatusIcon = "stateIcon"
    const val stateStatusText = "stateStatusTxt"
}
