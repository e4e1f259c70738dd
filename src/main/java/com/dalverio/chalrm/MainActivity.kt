/*
 * Runs the main screen for a battery charge alert: the user sets a target percentage, chooses
 * notification or alarm mode, a ringtone, repeat and an active switch, and each choice is stored
 * in shared preferences and mirrored in Configuration's shared fields. onCreate rebuilds the
 * status display after recreation, creates notification channels, loads the stored settings into
 * Configuration and the widgets, and then registers a battery receiver on its own HandlerThread
 * plus a cancel receiver. Status changes reach the screen through the two refresh methods.
 * Configuration.prefs is assigned early in onCreate, before any listener dereferences it with !!.
 * The icon's tag string records which status is shown, so onSaveInstanceState and onCreate can
 * pass it across recreation as a StateStatus name.
 */
package com.dalverio.chalrm

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.slider.Slider
import com.jakewharton.threetenabp.AndroidThreeTen

import kotlinx.android.synthetic.main.activity_main.*

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity(), RefreshStatus {
    /**
     * Non-null only while registered; registerChargingReceiver builds a new receiver only when
     * this is null, so every unregister path must also reset it.
     */
    private var batteryBroadcast: ChargingReceiver? = null
    /**
     * Owns the looper the battery receiver's callbacks run on; it is quit whenever that receiver
     * is dropped, so no idle thread is left behind.
     */
    private var receiverThread: HandlerThread? = null
    private var broadcastReceiverCancel: BroadcastReceiver? = null
    val _notificationMgr: NotificationMgr = NotificationMgrImpl()
    val ringtoneUtil = RingtoneUtil()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AndroidThreeTen.init(this)

        // restore status display after orientation change
        if (savedInstanceState != null) {
            // Restores the text written by onSaveInstanceState; the icon branch below uses the
            // StateStatus name saved with it, and any unknown or missing name falls back to the
            // not-charging look.
            tvStatus.text = savedInstanceState.getCharSequence(Configuration.stateStatusText)

            if (savedInstanceState.getString(Configuration.stateStatusIcon) == StateStatus.CHARGING.toString()) {
                ivStatus.setImageResource(R.drawable.charging5)
                ivStatus.tag = "c"
                tvStatus.setTextColor(resources.getColor(R.color.colorAccent))
                tbActive.visibility = View.VISIBLE
            } else if (savedInstanceState.getString(Configuration.stateStatusIcon) == StateStatus.EXCEEDED.toString()) {
                ivStatus.setImageResource(R.drawable.maxexceeded5)
                ivStatus.tag = "me"
                tvStatus.setTextColor(Color.RED)
                tbActive.visibility = View.GONE
            } else {
                ivStatus.setImageResource(R.drawable.notcharging5)
                ivStatus.tag = "nc"
                tvStatus.setTextColor(Color.GRAY)
                tbActive.visibility = View.GONE
            }
        }

        Configuration.notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26, which is why createNotificationChannel carries
        // @TargetApi(26) and is only called inside this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(Configuration.notificationChannelDefault, "Default", "Default notifications")
            createNotificationChannel(Configuration.notificationChannelAlarm, "Alarm", "Alarm notifications")
            createNotificationChannel(Configuration.notificationChannelFiringAlarm, "FiredAlarm", "Battery charge level reached")
        }

        // Set up shared preferences
        Configuration.prefs = getSharedPreferences(Configuration.MyPREFERENCES, Context.MODE_PRIVATE)

        // Get user percentage from application settings
        Configuration.userPercentage = Configuration.prefs?.getInt(Configuration.keyPct, Configuration.defaultUserPercentage)
            ?: Configuration.defaultUserPercentage
        // Slider and label both start from the stored percentage, or from the default when nothing
        // is stored yet.
        slPercentage.value = Configuration.userPercentage.toFloat()
        tvPercent.text = Configuration.userPercentage.toString()

        // Get user state and notify type from application settings
        Configuration.userNotifyType = NotifyType.getByValue(
                    Configuration.prefs?.getInt(Configuration.keyType, NotifyType.Notification.value)!!)
                    ?: NotifyType.Notification
        // Checking the button here happens before rgNotifyType's listener is attached below, so it
        // does not persist anything or send a new alert.
        when (Configuration.userNotifyType) {
            NotifyType.Notification -> {
                rbNotification.isChecked = true
                refresh(NotifyType.Notification)
            }
            NotifyType.Alarm -> {
                rbAlarm.isChecked = true
                refresh(NotifyType.Alarm)
            }
            else -> {
                // do nothing
            }
        }

        // get application state
        Configuration.active = Configuration.prefs?.getBoolean(Configuration.keyActive, true) ?: true
        // Set before the toggle listener is attached, so restoring the switch neither rewrites
        // preferences nor triggers notifications.
        tbActive.isChecked = Configuration.active

        if (rbAlarm.isChecked)
            // INVISIBLE rather than GONE keeps the alarm options' space in the layout, so the
            // screen does not shift when switching modes.
            grpAlarmOptions.visibility = View.VISIBLE
        else
            grpAlarmOptions.visibility = View.INVISIBLE

        // set button ringtone picker text according to the stored ringtone
        val ringtone: Ringtone = RingtoneManager.getRingtone(this, ringtoneUtil.getRingtoneFromSharedPreferences())
        btnRingtone.text = ringtone.getTitle(this)

        cbRepeatably.isChecked = Configuration.prefs?.getBoolean(Configuration.keyRepeat, false) ?: false
        // Writes the value just read back out, so on first run the false default becomes an
        // explicit stored setting.
        val editor = Configuration.prefs!!.edit()
        editor.putBoolean(Configuration.keyRepeat, cbRepeatably.isChecked)
        editor.apply()

        // Both receivers are registered on every onCreate and released in onDestroy, keeping one
        // registration per activity instance.
        registerChargingReceiver()
        registerReceiverCancel()

        // change text when slider movement
        slPercentage.addOnChangeListener { _, value, _ ->
            // Responds to when slider's value is changed
            tvPercent.text = value.roundToInt().toString()
        }

        // handle event when repeatably is clicked
        cbRepeatably.setOnClickListener {
            val editorRpt = Configuration.prefs!!.edit()
            editorRpt.putBoolean(Configuration.keyRepeat, cbRepeatably.isChecked)
            editorRpt.apply()
        }

        // handle ringtone picker button click
        btnRingtone.setOnClickListener {
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
            // Both putExtra calls use the same key, so this later value replaces the earlier one
            // and the picker receives the alarm-or-ringtone type mask.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM or RingtoneManager.TYPE_RINGTONE)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))

            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUtil.getRingtoneFromSharedPreferences())

            // Request code 0 is the one onActivityResult checks before reading the picked
            // ringtone.
            startActivityForResult(intent, 0)
        }

        // The listener fires only on an actual state change, including the programmatic ones in
        // onResume and the cancel receiver, so those paths also persist the value and update
        // notifications.
        tbActive.setOnCheckedChangeListener { _, isChecked ->
            Configuration.active = isChecked
            // persists in application settings
            val editorActv: SharedPreferences.Editor = Configuration.prefs!!.edit()
            editorActv.putBoolean(Configuration.keyActive, isChecked)
            editorActv.apply()

            if (isChecked) {
                // Edits the current status text in place instead of rebuilding it, keeping the
                // type and percentage parts already shown.
                tvStatus.text = tvStatus.text.replace(Regex.fromLiteral("Inactive"), "active")
                tvStatus.setTextColor(resources.getColor(R.color.colorAccent))
                _notificationMgr.notifyStart(applicationContext, true)
            } else {
                tvStatus.text = tvStatus.text.replace(Regex.fromLiteral("active"), "Inactive")
                tvStatus.setTextColor(Color.GRAY)
                Configuration.notificationManager?.cancelAll()
            }
        }

        slPercentage.addOnSliderTouchListener(object: Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}

            // Persisting happens only when the touch ends, so dragging does not write a preference
            // for every intermediate value.
            override fun onStopTrackingTouch(slider: Slider) {
                // Responds to when slider's touch event is being stopped
                Configuration.userPercentage = slPercentage.value.toInt()

                // persists in application settings
                val editorPct = Configuration.prefs!!.edit()
                editorPct.putInt(Configuration.keyPct, slPercentage.value.toInt())
                editorPct.apply()

                // rebuild charging receiver after moving percentage slider
                if (batteryBroadcast != null) {
                    // The receiver is dropped and rebuilt so that a fresh receiver is registered
                    // after the percentage changes; resetting the field to null is what lets
                    // registerChargingReceiver create the new one.
                    unregisterReceiver(batteryBroadcast)
                    receiverThread?.quitSafely()
                    batteryBroadcast = null
                }

                registerChargingReceiver()
            }
        })

        rgNotifyType.setOnCheckedChangeListener { _, checkedId ->
            // Notify type was switched, cleanup old alerts first
            Configuration.notificationManager?.cancel("Started", 1)

            val rb = findViewById<RadioButton>(checkedId)
            // Only the exact text "Notification" selects notification mode; any other checked
            // button is treated as Alarm.
            if (rb.text.equals("Notification")) {
                Configuration.userNotifyType = NotifyType.Notification
                grpAlarmOptions.visibility = View.INVISIBLE
                refresh(Configuration.userNotifyType) // refresh main screen
            } else {
                Configuration.userNotifyType = NotifyType.Alarm
                grpAlarmOptions.visibility = View.VISIBLE
                refresh(Configuration.userNotifyType) // refresh main screen
            }

            // alert again if charging
            if (Configuration.isCharging)
                // Sends the start alert again in the new mode, since the earlier one was just
                // cancelled.
                _notificationMgr.notifyStart(applicationContext, true)

            // persists in application settings
            val editorNtTp = Configuration.prefs!!.edit()
            editorNtTp.putInt(Configuration.keyType, Configuration.userNotifyType.value)
            editorNtTp.apply()
        }

        // Recomputes the status when the launching intent asks for it, e.g. charging at 65% with a
        // target of 80 gives SET, at 85% gives ALREADY_TOO_HIGH, and not charging keeps UNSET.
        if (intent.getBooleanExtra(Configuration.extra_doRefresh, false)) {
            var resultingStatus = AlarmStatus.UNSET
            // calculate the new alarmStatus
            val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val lvl = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            if (Configuration.isCharging) { // only set, if already charging
                resultingStatus = if (lvl < Configuration.userPercentage) {
                    AlarmStatus.SET
                } else {
                    AlarmStatus.ALREADY_TOO_HIGH
                }
            }
            refresh(Configuration.isCharging, resultingStatus)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results from the ringtone picker started with request code 0 and confirmed by the
        // user are handled.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            try {
                // The preference is written only after the title has been loaded, so any exception
                // while loading leaves the stored ringtone unchanged and shows the toast.
                val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val ringtone = RingtoneManager.getRingtone(this@MainActivity, uri)
                btnRingtone.text = ringtone.getTitle(this)
                val editor = Configuration.prefs!!.edit()
                editor.putString(Configuration.keyRingtone, uri?.toString())
                editor.apply()
            } catch (e: Exception) {
                Toast.makeText(applicationContext, "Error loading Ringtone", Toast.LENGTH_SHORT).show()
            }

        }
    }

    fun registerChargingReceiver() {
        // receiver should only be registered once
        if (batteryBroadcast == null) {
            batteryBroadcast = ChargingReceiver()
            // Listens for both the charging action and battery-changed broadcasts; the handler
            // passed below makes onReceive run on the new thread instead of the main thread.
            val filter = IntentFilter(BatteryManager.ACTION_CHARGING)
            filter.addAction(Intent.ACTION_BATTERY_CHANGED)

            // Start a new thread to deliver callbacks to them.
            val handlerThread = HandlerThread("RECEIVER_THREAD")
            handlerThread.start()
            receiverThread = handlerThread
            val looper = handlerThread.looper
            val handler = Handler(looper)

            // The null permission argument lets any sender deliver these broadcasts.
            registerReceiver(batteryBroadcast, filter, null, handler)
        }
    }

    override fun refresh(charging: Boolean, status: AlarmStatus) {
        // View updates are posted to the UI thread, so this method may be called from a thread
        // other than the main one, such as the receiver thread.
        runOnUiThread {
            if (charging) {
                Configuration.isCharging = true
                ivStatus.setImageResource(R.drawable.charging5)
                ivStatus.tag = "c"
                tbActive.visibility = View.VISIBLE
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // stop playing if running
                    val svc = Intent(applicationContext, AlarmService::class.java)
                    // On API 29 and above, leaving charging stops AlarmService so a playing alarm
                    // ends.
                    stopService(svc)
                }
                Configuration.isCharging = false
                ivStatus.setImageResource(R.drawable.notcharging5)
                ivStatus.tag = "nc"
                tbActive.visibility = View.GONE
            }

            when(status) {
                AlarmStatus.SET -> {
                    // Builds the text in three steps, e.g. the type's string form, then "active",
                    // then " at 80%".
                    tvStatus.text = "${Configuration.userNotifyType} "
                    if (Configuration.active)
                        tvStatus.text = "${tvStatus.text}active"
                    else
                        tvStatus.text = "${tvStatus.text}Inactive"
                    tvStatus.text = "${tvStatus.text} at ${Configuration.userPercentage}%"
                    if (Configuration.active)
                        tvStatus.setTextColor(resources.getColor(R.color.colorAccent))
                    else
                        tvStatus.setTextColor(Color.GRAY)
                }
                AlarmStatus.UNSET -> {
                    tvStatus.text = "No ${Configuration.userNotifyType} active"
                    tvStatus.setTextColor(Color.GRAY)
                }
                AlarmStatus.ALREADY_TOO_HIGH -> {
                    // Overrides the charging icon set above with the exceeded one and hides the
                    // switch, since the target has already been passed.
                    tvStatus.text = "Max ${Configuration.userPercentage} exceeded"
                    ivStatus.setImageResource(R.drawable.maxexceeded5)
                    ivStatus.tag = "me"
                    tvStatus.setTextColor(Color.RED)
                    tbActive.visibility = View.GONE
                }
                else -> {}
            }
        }
    }

    /**
     * Swaps only the mode word inside the existing status and label texts, leaving the rest of
     * each text as it was.
     */
    override fun refresh(notifyType: NotifyType?) {
        when(notifyType) {
            NotifyType.Alarm -> {
                tvStatus.text = tvStatus.text.replace(Regex.fromLiteral("Notification"), "Alarm")
                lblAlarmAt.text = lblAlarmAt.text.replace(Regex.fromLiteral("Notification"), "Alarm")
            }
            NotifyType.Notification -> {
                tvStatus.text = tvStatus.text.replace(Regex.fromLiteral("Alarm"), "Notification")
                lblAlarmAt.text = lblAlarmAt.text.replace(Regex.fromLiteral("Alarm"), "Notification")
            }
            else -> {}
        }
    }

    @TargetApi(26)
    private fun createNotificationChannel(id: String, name: String, description: String) {
        // Each known id gets its own importance and vibration settings; an id matching none of the
        // three creates no channel.
        if (id == Configuration.notificationChannelDefault) {
            var importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(id, name, importance)

            notificationChannel.description = description
            notificationChannel.enableVibration(true)
            // Vibration pattern alternates off and on durations in milliseconds: no delay, 200 ms
            // on, then 300 ms off.
            notificationChannel.vibrationPattern = longArrayOf(0, 200, 300)

            Configuration.notificationManager?.createNotificationChannel(notificationChannel)
        } else if (id == Configuration.notificationChannelAlarm) {
            var importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance)

            mChannel.description = description
            mChannel.enableLights(true)

            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            Configuration.notificationManager?.createNotificationChannel(mChannel)
        } else if (id == Configuration.notificationChannelFiringAlarm) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            Configuration.notificationManager?.createNotificationChannel(mChannel)
        }
    }

    fun registerReceiverCancel() {
        // keeps the active switch in sync when a cancel broadcast arrives
        broadcastReceiverCancel = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Copies the shared active flag into the switch; if that changes its state, the
                // toggle listener runs and persists it, and when it turns off it cancels all
                // notifications.
                tbActive.isChecked = Configuration.active
            }
        }

        // Registered without a handler, so onReceive runs on the main thread and may touch the
        // switch directly.
        registerReceiver(broadcastReceiverCancel, IntentFilter("com.dalverio.chalrm.cancel"))
    }

    override fun onResume() {
        super.onResume()
        // Resyncs the switch with Configuration.active, which may have changed while the activity
        // was in the background.
        tbActive.isChecked = Configuration.active
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)

        outState.putCharSequence(Configuration.stateStatusText, tvStatus.text.toString())
        val stateIcon: String
        // Maps the icon tag set in refresh or onCreate to a StateStatus name, which onCreate
        // compares when restoring; any other tag is saved as NOT_CHARGING.
        if (ivStatus.tag.equals("c"))
            stateIcon = StateStatus.CHARGING.toString()
        else if (ivStatus.tag.equals("me"))
            stateIcon = StateStatus.EXCEEDED.toString()
        else
            stateIcon = StateStatus.NOT_CHARGING.toString()

        outState.putString(Configuration.stateStatusIcon, stateIcon)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only what was registered, and quits the receiver thread after the battery
        // receiver is gone so no callbacks reach a stopped looper.
        if (broadcastReceiverCancel != null)
            unregisterReceiver(broadcastReceiverCancel)
        if (batteryBroadcast != null)
            unregisterReceiver(batteryBroadcast)
        receiverThread?.quitSafely()
    }
}
