/*
 * Waits 2 s, starts the player, then raises volume from 0.1 to 1.0 in ten steps 3 s apart; an
 * interrupt ends the ramp early.
 */
package com.dalverio.chalrm

import android.media.MediaPlayer

class VolumeRunnable (val mp: MediaPlayer): Runnable {
    override fun run() {
        try {
            Thread.sleep( 2000 )
            mp.start()
            for ( i in 1..10 ) {
                mp.setVolume(i *.1f, i *.1f)
                Thread.sleep(3000)
            }
        } catch ( e : InterruptedException) {
            //nothing
        }
    }
}
