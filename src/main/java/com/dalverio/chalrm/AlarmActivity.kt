/*
 * Full-screen alarm that plays the saved ringtone with rising volume, vibrates and waits for OK.
 * onCreate builds a looping, alarm-usage MediaPlayer and hands it to a VolumeRunnable thread,
 * which starts playback. It also starts a repeating vibration and, when the repeat preference is
 * stored as false, a timer thread that presses OK after 36 s. OK and onDestroy both interrupt the
 * threads, stop and release the player and cancel vibration. OK also stops AlarmService on Q and
 * later, then finishes the activity.
 */
package com.dalverio.chalrm

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity that gets launched when the alarm is fired.
 */
class AlarmActivity : AppCompatActivity() {
    /**
     * Created in onCreate and shared with the volume thread; it is set to null after release, so a
     * later cleanup pass skips it.
     */
    private var mp: MediaPlayer? = null
    private val ringtoneUtil = RingtoneUtil()
    private var vib: Vibrator? = null
    private lateinit var volumeThread: Thread
    private var cutOffTimer: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* show over the lock screen, turn the screen on and keep it on */

        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_alarm)
        supportActionBar?.hide()

        findViewById<TextView>(R.id.fullscreen_content).text =
            "Battery charged to ${Configuration.userPercentage}% " +
                    "ring repeatably ${if (Configuration.prefs?.getBoolean(Configuration.keyRepeat, false) == true) "ON" else "OFF"}"

        if (mp == null) {
            val rt = ringtoneUtil.getRingtoneFromSharedPreferences()

            mp = MediaPlayer().apply {
                setDataSource(applicationContext,rt)

            val aa = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()

                setAudioAttributes(aa)
                // Prepared synchronously here, so the ramp thread can call start as soon as it
                // wakes.
                prepare()
                isLooping = true
            }
        }

        val vr = VolumeRunnable(mp!!)

        volumeThread = Thread(vr)

        // The pattern is 0 ms delay, 100 ms on, 1000 ms off; repeat index 0 replays it until
        // cancel is called.
        vib = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).apply {
            val vibPattern = longArrayOf(0, 100, 1000)
            vibrate(vibPattern, 0)
    }

        /* only set a cutoff timer if not repeat */
        cutOffTimer =
            if (Configuration.prefs?.getBoolean(Configuration.keyRepeat, false) == false) {
                // Reached only when the stored repeat flag is false. If prefs is null, null ==
                // false fails, so no timer is made even though the text above shows OFF.
                val rn = object : Runnable {
                    override fun run() {
                        try {
                            Thread.sleep(36000L)
                            // An interrupt that arrives after sleep returns is still caught here,
                            // so OK is not pressed.
                            if (!Thread.interrupted()) {
                                // Views may only be touched on the UI thread, so the click is
                                // posted there.
                                runOnUiThread { findViewById<Button>(R.id.btnOK).callOnClick() }
                            }
                        } catch (e: InterruptedException) {
                            //nothing!
                        }
                    }
                }
                Thread(rn)
            } else {
                null
            }


        findViewById<Button>(R.id.btnOK).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Interrupted first so a pending automatic press is dropped.
                cutOffTimer?.interrupt()

                //stop volume ramp
                volumeThread.interrupt()
                //stop audio
                mp?.stop()
                mp?.release()
                // Nulling lets onDestroy, which follows finish, skip the player that was already
                // released.
                mp = null

                //stop vibration
                vib?.cancel()

                // stop firer svc
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later the alarm arrived through AlarmService's foreground
                    // notification, so stopping the service removes it.
                    val svcIntent = Intent(applicationContext, AlarmService::class.java)
                    stopService(svcIntent)
                }

                finish()
            }
        })

        //start audio with rising volume
        volumeThread.start()
        /* if not repeating, start the cutoff timer */
        cutOffTimer?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving by Back or a rotation stops the ringing as OK does; a recreated screen rings anew.
        cutOffTimer?.interrupt()
        volumeThread.interrupt()
        mp?.stop()
        mp?.release()
        mp = null
        vib?.cancel()
    }
}
