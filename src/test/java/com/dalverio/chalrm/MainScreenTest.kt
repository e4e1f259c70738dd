package com.dalverio.chalrm

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ToggleButton
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("com.dalverio.chalrm.cfg", Context.MODE_PRIVATE)

    @Before
    fun freshProcess() {
        Configuration.isCharging = false
        Configuration.lastNotify = null
    }

    @Test
    fun startRestoresSettingsAndCreatesChannels() {
        prefs.edit().putInt("pct", 60).putInt("ntfTp", 1).putBoolean("actv", false).putBoolean("rpt", true).commit()
        val a = Host.launch().get()

        assertEquals(60f, a.findViewById<Slider>(R.id.slPercentage).value)
        assertEquals("60", a.findViewById<TextView>(R.id.tvPercent).text.toString())
        assertTrue(a.findViewById<RadioButton>(R.id.rbAlarm).isChecked)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.grpAlarmOptions).visibility)
        assertFalse(a.findViewById<ToggleButton>(R.id.tbActive).isChecked)
        assertTrue(a.findViewById<CheckBox>(R.id.cbRepeatably).isChecked)
        assertEquals(setOf("com.dalverio.chalrm.default", "com.dalverio.chalrm.alarm", "com.dalverio.chalrm.firedalarm"),
            app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet())
    }
}
