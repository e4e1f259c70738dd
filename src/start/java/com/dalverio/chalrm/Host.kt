/*
 * Runs the app under Robolectric the way a device would. launch registers the known tones, resets
 * shared Configuration fields and then starts the launcher activity through start. battery sets
 * the BatteryManager shadow and also sends a broadcast to the receivers that one activity
 * registered. It drains their loopers so the effects land before it returns. receivers is the
 * lookup that battery and the tests use to find those registrations.
 */
package com.dalverio.chalrm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host's part that Android plays and Robolectric leaves out: the phone's sounds and the battery.
 */
object Host {
    /** The phone's own tones: the system defaults and three built-in ones. Any other sound does not exist. */
    fun sounds() {
        // Six tones in all; the three built-in ones use ids 1 to 3, which the ringtone tests pick
        // from.
        val tones = listOf(Settings.System.DEFAULT_ALARM_ALERT_URI, Settings.System.DEFAULT_RINGTONE_URI,
            Settings.System.DEFAULT_NOTIFICATION_URI) + (1..3).map { Uri.parse("content://media/internal/audio/media/$it") }
        for (tone in tones)
            // Only sources given media info here can be played by the shadow player, so any other
            // URI behaves as a missing sound; each tone gets a 30000 ms length and no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone),
                ShadowMediaPlayer.MediaInfo(30000, 0))
    }

    /**
     * Starts the app as the launcher does in a new process: the manifest's launcher activity, the
     * phone's sounds in place, and the process-wide state reset, which Robolectric's sandbox keeps between tests.
     */
    fun launch(): ActivityController<Activity> {
        sounds()
        // Both fields live in a process-wide object, so one test's charging state or last-alert
        // time would otherwise carry into the next and could, for example, hold back an alert
        // within its waiting time.
        Configuration.isCharging = false
        Configuration.lastNotify = null
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Starts the activity that [intent] names, as Android does for a started intent. */
    fun start(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start, resume and makes the activity visible, so its battery
        // receivers are registered when this returns.
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    /**
     * Hands the battery state to each receiver that [activity] registered for ACTION_BATTERY_CHANGED,
     * as Android does: on the handler it registered with, with the activity as its context.
     */
    fun battery(activity: Activity, level: Int, charging: Boolean) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)
        }
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING)
        // Only receivers whose context is this activity's base context get the intent, so an
        // activity started later never sees it; each runs on its own handler's looper, and that
        // looper is idled at once.
        for (w in receivers(intent).filter { it.context === activity.baseContext }) {
            w.scheduler.post { w.broadcastReceiver.onReceive(activity, intent) }
            shadowOf(w.scheduler.looper).idle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun receivers(intent: Intent): List<ShadowApplication.Wrapper> =
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.filter { it.intentFilter.hasAction(intent.action) }
}
