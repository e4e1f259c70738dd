/*
 * Handles the Cancel action by clearing the shared Configuration flag and the notices before
 * broadcasting, so listeners of the cancel intent already see the watch off.
 */
package com.dalverio.chalrm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the start notice's Cancel action: turns the watch off, clears our notices and tells
 * MainActivity, whose cancel receiver puts the active switch in step.
 */
class CancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Configuration.active = false
        Configuration.notificationManager?.cancelAll()
        context.sendBroadcast(Intent("com.dalverio.chalrm.cancel"))
    }
}
