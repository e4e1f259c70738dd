/*
 * Runs the app once under Robolectric and reports on it. Host.launch and Host.battery put the app
 * into the requested state. The views' contents and the posted notices are then printed, and the
 * window is drawn into a bitmap and saved.
 */
package com.dalverio.chalrm

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ToggleButton
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would, with Robolectric as its host: launches the manifest's launcher
 * activity, hands it the battery state given on the command line (-Dlevel=N -Dcharging=true|false),
 * prints what the screen shows and the notices posted, and writes the screen to target/screen.png.
 * Not a test: it asserts nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val activity = Host.launch().get()
        // Without -D values the run uses level 50 and charging true; a non-numeric level makes
        // toInt throw.
        Host.battery(activity, System.getProperty("level", "50").toInt(), System.getProperty("charging", "true").toBoolean())

        // When no radio button is checked the id is -1, findViewById then gives null, and the line
        // prints null.
        val checked = activity.findViewById<RadioButton>(activity.findViewById<RadioGroup>(R.id.rgNotifyType).checkedRadioButtonId)
        println("status:      " + activity.findViewById<TextView>(R.id.tvStatus).text)
        println("percentage:  " + activity.findViewById<TextView>(R.id.tvPercent).text)
        println("active:      " + activity.findViewById<ToggleButton>(R.id.tbActive).isChecked)
        println("notify type: " + checked?.text)
        for (n in context.getSystemService(NotificationManager::class.java).activeNotifications)
            println("notice:      ${n.tag}/${n.id} ${n.notification.extras.getCharSequence("android.title")}: ${n.notification.extras.getCharSequence("android.text")}")

        val root = activity.window.decorView
        // The decor view has a size only because setup laid it out, and the NATIVE graphics mode
        // makes draw render real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist relative to the working directory, or opening
        // the stream throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen:      target/screen.png")
    }
}
