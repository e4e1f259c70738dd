/*
 * Checks the main screen's controls and what they store and post. The tests cover restoring saved
 * settings at launch, the percentage slider, the notify-type buttons and the active switch. They
 * also cover the ringtone picker, reopening from a notice and recreation. Each test launches
 * through Host and acts on views as a user would. It then reads back the views, the preference
 * file and the posted notices. Where the status or start notice depends on charging, Host.battery
 * sets that state first.
 */
package com.dalverio.chalrm

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ToggleButton
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("com.dalverio.chalrm.cfg", Context.MODE_PRIVATE)

    @Test
    fun startRestoresSettingsAndCreatesChannels() {
        // commit writes synchronously, so the values are in place before launch reads them; ntfTp
        // 1 selects Alarm, as the rbAlarm check shows.
        prefs.edit().putInt("pct", 60).putInt("ntfTp", 1).putBoolean("actv", false).putBoolean("rpt", true).commit()
        val a = Host.launch().get()

        assertEquals(60f, a.findViewById<Slider>(R.id.slPercentage).value)
        assertEquals("60", a.findViewById<TextView>(R.id.tvPercent).text.toString())
        assertTrue(a.findViewById<RadioButton>(R.id.rbAlarm).isChecked)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.grpAlarmOptions).visibility)
        assertFalse(a.findViewById<ToggleButton>(R.id.tbActive).isChecked)
        assertTrue(a.findViewById<CheckBox>(R.id.cbRepeatably).isChecked)
        // All three notification channels exist after launch, before any notice is posted.
        assertEquals(setOf("com.dalverio.chalrm.default", "com.dalverio.chalrm.alarm", "com.dalverio.chalrm.firedalarm"),
            app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet())
    }

    @Test
    fun sliderReleaseStoresLevelAndRegistersOneFreshReceiver() {
        val a = Host.launch().get()
        val slider = a.findViewById<Slider>(R.id.slPercentage)
        // Exactly one battery receiver is registered after launch; its instance is kept to compare
        // with the one after release.
        val before = Host.receivers(Intent(Intent.ACTION_BATTERY_CHANGED)).single().broadcastReceiver

        val x = slider.width * 0.3f
        // A press and release at 30% of the slider's width; the exact value depends on the
        // slider's padding, so the test only requires a level below the default 80.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, slider.height / 2f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, slider.height / 2f, 0))

        val pct = slider.value.toInt()
        assertTrue(pct in 1..79)
        assertEquals(pct.toString(), a.findViewById<TextView>(R.id.tvPercent).text.toString())
        assertEquals(pct, prefs.getInt("pct", -1))
        assertEquals(pct, Configuration.userPercentage)
        // Releasing the slider replaces the receiver rather than adding one: there is still a
        // single registration, but it is a new ChargingReceiver.
        val after = Host.receivers(Intent(Intent.ACTION_BATTERY_CHANGED)).single().broadcastReceiver
        assertTrue(after is ChargingReceiver && after !== before)
    }

    @Test
    fun notifyTypeSwapsWordsShowsOptionsAndRepostsStartNotice() {
        val a = Host.launch().get()
        // Charging first makes a start notice exist, so switching the type must repost it with the
        // Alarm wording.
        Host.battery(a, 50, true)
        val status = a.findViewById<TextView>(R.id.tvStatus)
        val label = a.findViewById<TextView>(R.id.lblAlarmAt)
        val options = a.findViewById<View>(R.id.grpAlarmOptions)

        a.findViewById<RadioButton>(R.id.rbAlarm).performClick()
        assertEquals(1, prefs.getInt("ntfTp", -1))
        assertEquals(View.VISIBLE, options.visibility)
        assertEquals("Alarm active at 80%", status.text.toString())
        assertTrue(label.text.startsWith("Alarm"))
        assertEquals(listOf("Alarm active at 80% charge "), notices().map { it.notification.extras.getString("android.text") })

        a.findViewById<RadioButton>(R.id.rbNotification).performClick()
        assertEquals(0, prefs.getInt("ntfTp", -1))
        // INVISIBLE, not GONE: the options keep their space when hidden.
        assertEquals(View.INVISIBLE, options.visibility)
        assertEquals("Notification active at 80%", status.text.toString())
        assertTrue(label.text.startsWith("Notification"))
    }

    @Test
    fun switchOffAndOn() {
        val a = Host.launch().get()
        Host.battery(a, 50, true)
        val status = a.findViewById<TextView>(R.id.tvStatus)
        val active = a.findViewById<ToggleButton>(R.id.tbActive)

        // Switching off while charging clears the start notice; switching on posts it again.
        active.performClick()
        assertFalse(prefs.getBoolean("actv", true))
        assertEquals("Notification Inactive at 80%", status.text.toString())
        assertEquals(Color.GRAY, status.currentTextColor)
        assertTrue(notices().isEmpty())

        active.performClick()
        assertTrue(prefs.getBoolean("actv", false))
        assertEquals("Notification active at 80%", status.text.toString())
        // The active color is the colorAccent resource rather than a fixed Color constant.
        assertEquals(a.getColor(R.color.colorAccent), status.currentTextColor)
        assertEquals(listOf("Started"), notices().map { it.tag })
    }

    @Test
    fun ringtonePickerShowsPickedTitleOrError() {
        val a = Host.launch().get()
        val button = a.findViewById<Button>(R.id.btnRingtone)
        button.performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(0, request.requestCode)
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, request.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))

        // media/2 is one of the built-in tones that Host.sounds registered, so the ringtone loads
        // and its title becomes the button's text.
        val picked = Uri.parse("content://media/internal/audio/media/2")
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
        assertEquals(RingtoneManager.getRingtone(a, picked).getTitle(a), button.text.toString())
        assertEquals(picked.toString(), prefs.getString("rng", null))

        // An external URI is not among the known tones, so loading fails: a toast is shown and the
        // saved choice stays media/2.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/external/audio/media/9")))
        assertEquals("Error loading Ringtone", ShadowToast.getTextOfLatestToast())
        assertEquals(picked.toString(), prefs.getString("rng", null))
    }

    @Test
    fun openFromNoticeRecomputesStatus() {
        val a = Host.launch().get()
        Host.battery(a, 50, true)
        // The notice's content intent starts new activities each time. Host.battery only reaches
        // receivers of the first activity, so each new one must derive its status from state that
        // the earlier broadcasts left behind.
        val open = shadowOf(notices().single().notification.contentIntent).savedIntent
        val below = Host.start(open).get()
        assertEquals("Notification active at 80%", below.findViewById<TextView>(R.id.tvStatus).text.toString())

        Host.battery(a, 85, true)
        val above = Host.start(open).get()
        val status = above.findViewById<TextView>(R.id.tvStatus)
        assertEquals("Max 80 exceeded", status.text.toString())
        assertEquals(Color.RED, status.currentTextColor)

        Host.battery(a, 85, false)
        val unplugged = Host.start(open).get()
        assertEquals("No Notification active", unplugged.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun turningTheScreenKeepsStatus() {
        val c = Host.launch()
        Host.battery(c.get(), 85, true)
        // recreate destroys the activity and builds a new one from saved state, as a rotation
        // does; the exceeded status and its icon tag must survive.
        c.recreate()
        assertEquals("Max 80 exceeded", c.get().findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("me", c.get().findViewById<View>(R.id.ivStatus).tag)
    }

    private fun notices() = app.getSystemService(NotificationManager::class.java).activeNotifications.toList()
}
