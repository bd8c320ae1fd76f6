/*
 * Plays a looping alarm sound and a repeating vibration so the phone can be found, and stops both
 * on request or by itself after 15 seconds. start refuses to run while either is active, then
 * starts sound, vibration and a main-thread timer that calls stop. The sound comes from the
 * bundled raw resource, or else the default alarm, ringtone or notification sound. stop cancels
 * that timer, releases the player and cancels the vibrator, resetting the shared fields so a later
 * start works again.
 */
package com.mivetec.hub.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils

/**
 * 手机端本地提醒：
 * 1. 播放内置 raw 提示音
 * 2. 触发本地震动
 */
object FindPhoneAlertController {

    private const val MAX_ALERT_DURATION_MS = 15_000L
    /**
     * Tied to the main looper, so the auto-stop runs on the main thread whichever thread called
     * start.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Becomes true only after vibrate returns without throwing.
     */
    private var vibrating = false
    private var stopRunnable: Runnable? = null

    fun start(context: Context) {
        // Either channel counts as active, so a repeated start neither restarts the sound nor
        // moves the 15 s deadline.
        if (mediaPlayer?.isPlaying == true || vibrating) {
            AppLogUtils.d("FIND_PHONE", "alert already started")
            return
        }
        // The application context is what the auto-stop runnable keeps, not a caller's Activity.
        val appContext = context.applicationContext
        AppLogUtils.d("FIND_PHONE", "start alert")
        startSound(appContext)
        startVibration(appContext)
        scheduleAutoStop(appContext)
    }

    fun stop(context: Context) {
        AppLogUtils.d("FIND_PHONE", "stop alert")
        // Cancelled first so a pending timer does not run stop again after a manual stop.
        cancelAutoStop()
        runCatching {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }.onFailure {
            AppLogUtils.e("FIND_PHONE", "stop sound failed", it)
        }
        // Cleared even if stop or release threw, so the next start creates a new player.
        mediaPlayer = null

        runCatching {
            getVibrator(context.applicationContext)?.cancel()
        }.onFailure {
            AppLogUtils.e("FIND_PHONE", "stop vibration failed", it)
        }
        vibrating = false
    }

    private fun scheduleAutoStop(context: Context) {
        // Keeps at most one pending auto-stop runnable.
        cancelAutoStop()
        val runnable = Runnable {
            AppLogUtils.d("FIND_PHONE", "auto stop alert after ${MAX_ALERT_DURATION_MS}ms")
            stop(context)
        }
        mainHandler.postDelayed(runnable, MAX_ALERT_DURATION_MS)
        stopRunnable = runnable
    }

    private fun cancelAutoStop() {
        stopRunnable?.let(mainHandler::removeCallbacks)
        stopRunnable = null
    }

    private fun startSound(context: Context) {
        val rawSoundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.find_phone_alert}")
        // Return early when the bundled sound plays; otherwise fall back to system defaults.
        if (startSoundUri(context, rawSoundUri)) return

        // First non-null default URI, in the order alarm, ringtone, notification.
        val fallbackUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (fallbackUri == null) {
            AppLogUtils.w("FIND_PHONE", "no default alert sound uri")
            return
        }
        // The result is ignored: if this fails too, the alert is vibration only.
        startSoundUri(context, fallbackUri)
    }

    private fun startSoundUri(context: Context, soundUri: Uri): Boolean {
        return runCatching {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(context, soundUri)
                // Alarm usage routes playback through the alarm stream rather than media.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                // Plays until stop releases the player.
                isLooping = true
                prepare()
                start()
            }
            true
        }.getOrElse { error ->
            AppLogUtils.e("FIND_PHONE", "start sound failed uri=$soundUri", error)
            mediaPlayer?.release()
            mediaPlayer = null
            false
        }
    }

    private fun startVibration(context: Context) {
        val vibrator = getVibrator(context) ?: run {
            AppLogUtils.w("FIND_PHONE", "vibrator unavailable")
            return
        }

        runCatching {
            // Timings in ms: no delay, 700 on, 300 off; repeat index 0 loops the whole 1000 ms
            // cycle until cancelled.
            val pattern = longArrayOf(0, 700, 300)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, 0)
            }
            vibrating = true
        }.onFailure { error ->
            AppLogUtils.e("FIND_PHONE", "start vibration failed", error)
            vibrating = false
        }
    }

    private fun getVibrator(context: Context): Vibrator? {
        // API 31+ gets the vibrator from VibratorManager; older versions use the deprecated
        // service lookup, and both give null when none exists.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
}
