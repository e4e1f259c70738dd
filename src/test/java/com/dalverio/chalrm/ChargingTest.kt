/*
 * Checks how the app reacts to battery broadcasts sent through Host. The tests cover which notice
 * it posts, what the main screen shows and how often alerts repeat. They also cover how the alarm
 * service, the alarm screen and the Cancel action behave. Each test launches a fresh activity and
 * sends charging states with Host.battery. It then reads the result from the notification manager,
 * the views and the saved preferences. fireAlarm is the shared path to the alarm screen.
 */
package com.dalverio.chalrm

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ToggleButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class ChargingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preference file the app writes, read here to check what the app saved.
     */
    private val prefs = app.getSharedPreferences("com.dalverio.chalrm.cfg", Context.MODE_PRIVATE)
    private val notificationManager = app.getSystemService(NotificationManager::class.java)

    @Test
    fun watchFollowsChargingState() {
        val a = Host.launch().get()
        val status = a.findViewById<TextView>(R.id.tvStatus)
        val icon = a.findViewById<View>(R.id.ivStatus)

        // Charging at 50 is below the default 80 threshold, so only the start notice with its
        // Cancel action is posted.
        Host.battery(a, 50, true)
        val start = notices().single()
        assertEquals("Started" to 1, start.tag to start.id)
        assertEquals("Charged Alarm", start.notification.extras.getString("android.title"))
        assertEquals("Cancel", start.notification.actions.single().title)
        assertEquals("Notification active at 80%", status.text.toString())
        assertEquals("c", icon.tag)

        // Unplugging needs no level change: the same level 50, only discharging.
        Host.battery(a, 50, false)
        assertTrue(notices().isEmpty())
        assertEquals("No Notification active", status.text.toString())
        assertEquals(Color.GRAY, status.currentTextColor)
        assertEquals("nc", icon.tag)
    }

    @Test
    fun alertsOnceInFiveMinutesAndOnlyWhileActive() {
        val a = Host.launch().get()
        // The first click turns the watch off, so level 90, though above 80, posts nothing.
        a.findViewById<ToggleButton>(R.id.tbActive).performClick()
        Host.battery(a, 90, true)
        assertTrue(notices().isEmpty())

        a.findViewById<ToggleButton>(R.id.tbActive).performClick()
        // Clearing here drops whatever switching on posted, so the check sees only what the next
        // broadcast adds.
        notificationManager.cancelAll()
        Host.battery(a, 90, true)
        assertEquals(listOf("Alarm"), notices().map { it.tag })

        // A second alert within five minutes of lastNotify is held back, so this one posts
        // nothing.
        notificationManager.cancelAll()
        Host.battery(a, 90, true)
        assertTrue(notices().isEmpty())

        // Moving lastNotify six minutes back ends the waiting time, and the same level alerts
        // again.
        Configuration.lastNotify = LocalDateTime.now().minusMinutes(6)
        Host.battery(a, 90, true)
        assertEquals(listOf("Alarm"), notices().map { it.tag })
    }

    @Test
    fun levelReachedPostsAlarmNoticeInPlaceOfStartNotice() {
        val a = Host.launch().get()
        // 79 then 80: the level counts as reached at exactly 80, and the alarm notice with id 2
        // takes the start notice's place.
        Host.battery(a, 79, true)
        Host.battery(a, 80, true)

        val alarm = notices().single()
        assertEquals("Alarm" to 2, alarm.tag to alarm.id)
        assertEquals("com.dalverio.chalrm.alarm", alarm.notification.channelId)
        assertEquals("Notification charged to 80% - disconnect! ", alarm.notification.extras.getString("android.text"))
        val status = a.findViewById<TextView>(R.id.tvStatus)
        assertEquals("Max 80 exceeded", status.text.toString())
        assertEquals(Color.RED, status.currentTextColor)
        assertEquals("me", a.findViewById<View>(R.id.ivStatus).tag)
    }

    @Test
    fun alarmRingsUntilOk() {
        val players = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer the app creates so the test can inspect the one the alarm
        // screen made.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val alarm = fireAlarm().get()
        assertEquals("Battery charged to 80% ring repeatably OFF", alarm.findViewById<TextView>(R.id.fullscreen_content).text.toString())

        val player = shadowOf(players.last())
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), player.dataSource)
        // The sleep lets real time pass before the main looper is idled; after that the player
        // must be started at the low volume 0.1.
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(0.1f, player.leftVolume, 0.001f)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)

        // From here any call on the player in a wrong state fails the test, so the second OK click
        // shows the released player is not touched again.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)
        alarm.findViewById<Button>(R.id.btnOK).performClick()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertFalse(vibrator.isVibrating)
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(alarm.isFinishing)
        alarm.findViewById<Button>(R.id.btnOK).performClick() // a second OK finds the player gone

        // A second alarm that is left with Back and torn down through the lifecycle must also
        // release its player and stop vibrating.
        val left = fireAlarm()
        assertTrue(vibrator.isVibrating)
        left.get().onBackPressed()
        left.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun repeatSettingShowsOnAlarmScreen() {
        val a = Host.launch().get()
        a.findViewById<View>(R.id.cbRepeatably).performClick()
        assertTrue(prefs.getBoolean("rpt", false))
        val alarm = fireAlarm(a).get()
        assertEquals("Battery charged to 80% ring repeatably ON", alarm.findViewById<TextView>(R.id.fullscreen_content).text.toString())
        alarm.findViewById<Button>(R.id.btnOK).performClick()
    }

    @Test
    fun cancelActionTurnsWatchOff() {
        val a = Host.launch().get()
        Host.battery(a, 50, true)
        notices().single().notification.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(Configuration.active)
        assertTrue(notices().isEmpty())
        assertFalse(a.findViewById<ToggleButton>(R.id.tbActive).isChecked)
        assertFalse(prefs.getBoolean("actv", true))
    }

    /** Type Alarm, level reached: runs the foreground AlarmService that the app started and opens its full-screen notice. */
    private fun fireAlarm(a: Activity = Host.launch().get()): ActivityController<Activity> {
        // With Alarm selected, level 50 then 85 crosses 80; afterwards no notice remains, and only
        // a queued service start shows the alarm.
        a.findViewById<View>(R.id.rbAlarm).performClick()
        Host.battery(a, 50, true)
        Host.battery(a, 85, true)
        assertTrue(notices().isEmpty())
        val started = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component!!.className)

        // Robolectric does not run started services on its own, so the test creates the service
        // and calls startCommand to reach its foreground notice.
        val service = Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1).get()
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals(3, shadowOf(service).lastForegroundNotificationId)
        assertEquals("com.dalverio.chalrm.firedalarm", notice.channelId)
        // The full-screen intent is started as an activity, which is how the alarm screen is
        // reached here.
        return Host.start(shadowOf(notice.fullScreenIntent).savedIntent)
    }

    private fun notices() = notificationManager.activeNotifications.toList()
}
