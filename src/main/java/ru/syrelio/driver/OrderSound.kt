/*
 * Plays the order melody on the alarm stream and stops it after maxMs or, for non-looping play,
 * when it ends. For the duration it sets the stream volume to the percentage saved in Prefs. play
 * always calls stop first, so at most one player exists. stop releases it and puts back the volume
 * that play saved in restoreVol. uri, efirUri and title pick the sound, and its display name, from
 * Prefs.soundUri or the built-in resources.
 */
package ru.syrelio.driver

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper

object OrderSound {
    private val main = Handler(Looper.getMainLooper())
    /**
     * The current MediaPlayer; null when nothing is playing.
     */
    private var player: MediaPlayer? = null
    private var app: Context? = null
    /**
     * Stream volume to restore in stop; -1 means there is nothing to restore.
     */
    private var restoreVol = -1
    /**
     * A single instance, so removeCallbacks in stop can cancel the pending timeout.
     */
    private val stopper = Runnable { stop() }

    fun raw(ctx: Context, res: Int): Uri =
        Uri.parse("android.resource://${ctx.packageName}/$res")

    // То, что звучит как «мелодия заказа»: выбранная в настройках мелодия или свой звук по умолчанию.
    fun uri(ctx: Context): Uri =
        Prefs.soundUri(ctx)?.let(Uri::parse) ?: raw(ctx, R.raw.leon_order)

    // Мелодия эфира: без выбранной в настройках — встроенная, иначе выбранная.
    fun efirUri(ctx: Context): Uri =
        if (Prefs.soundUri(ctx) == null) raw(ctx, R.raw.leon_efir) else uri(ctx)

    /**
     * With no saved sound the name is "Орион"; with a saved sound whose title cannot be read it is
     * "Своя".
     */
    fun title(ctx: Context): String = Prefs.soundUri(ctx)?.let {
        try { RingtoneManager.getRingtone(ctx, uri(ctx))?.getTitle(ctx) } catch (_: Exception) { null }
            ?: "Своя"
    } ?: "Орион"

    // Мелодию играем через поток будильника с громкостью из настроек (в процентах от максимума);
    // прежнюю громкость потока возвращает stop().
    fun play(ctx: Context, loop: Boolean, maxMs: Long, sound: Uri? = null) {
        // Stopping first restores the earlier volume before it is read again; otherwise restoreVol
        // would capture an already raised level.
        stop()
        app = ctx.applicationContext
        val am = app!!.getSystemService(AudioManager::class.java)
        try {
            if (am != null) {
                val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // Integer division: max 7 at 50% gives 3; at 10% it gives 0, which is raised to 1.
                val want = maxOf(1, max * Prefs.soundVolume(app!!) / 100)
                restoreVol = am.getStreamVolume(AudioManager.STREAM_ALARM)
                // If setting fails, restoreVol is cleared so stop leaves the volume alone.
                try { am.setStreamVolume(AudioManager.STREAM_ALARM, want, 0) }
                catch (_: Exception) { restoreVol = -1 }
            }
            val mp = MediaPlayer()
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            val src = sound ?: uri(app!!)
            mp.setDataSource(app!!, src)
            mp.isLooping = loop
            // Looping playback never completes and ends only through stopper or an explicit stop.
            mp.setOnCompletionListener { if (!loop) main.post { stop() } }
            // player is assigned before setup, so on any failure the catch's stop releases it and
            // still restores the volume.
            mp.prepare(); mp.start()
            main.postDelayed(stopper, maxMs)
        } catch (_: Exception) { stop() }
    }

    fun stop() {
        main.removeCallbacks(stopper)
        player?.let { try { it.stop() } catch (_: Exception) { }; it.release() }
        player = null
        val ctx = app
        if (restoreVol >= 0 && ctx != null) {
            try { ctx.getSystemService(AudioManager::class.java)?.setStreamVolume(AudioManager.STREAM_ALARM, restoreVol, 0) }
            catch (_: Exception) { }
        }
        restoreVol = -1
    }
}
