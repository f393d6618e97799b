/*
 * Runs radio playback as a foreground service that clients bind to and control directly. onCreate
 * builds the ExoPlayer first, then the MediaSession and the notification manager that both wrap
 * it, so these lateinit fields must be set in that order before any public method runs. A
 * placeholder notification is posted through startForeground before the player notification is
 * wired up, and both use notification id 1. Bound callers start streams, pause, set volume and
 * read state, while a sleep timer set through an intent action pauses playback and stops the
 * service; onDestroy releases the session and player.
 */
package com.example.radio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerNotificationManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RadioService : Service() {

    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaSession
    private lateinit var notificationManager: PlayerNotificationManager

    private val binder = RadioBinder()
    
    /**
     * Holds the pending sleep-timer coroutine so that a new timer, a zero-minute request or
     * onDestroy can cancel it.
     */
    private var sleepTimerJob: Job? = null
    /**
     * Set only by playStream; stopStream leaves it unchanged, so it still names the last station
     * after a pause.
     */
    var currentStationId: String? = null
        private set

    inner class RadioBinder : Binder() {
        /**
         * Lets a client bound in the same process reach this instance and call its public methods.
         */
        fun getService(): RadioService = this@RadioService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The safe call turns a null intent into no action.
        when (intent?.action) {
            "SET_SLEEP_TIMER" -> {
                // A missing extra yields 0, which cancels any running timer without starting a new
                // one.
                val minutes = intent.getIntExtra("minutes", 0)
                startSleepTimer(minutes)
            }
        }
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        player = ExoPlayer.Builder(this).build()

        mediaSession = MediaSession.Builder(this, player)
            .setId("radio_session")
            .build()

        startBootstrapNotification()
        setupNotification()
    }

    private fun startBootstrapNotification() {
        val channelId = "radio_playback"
        val manager = getSystemService(NotificationManager::class.java)

        val channel = NotificationChannel(
            channelId,
            "Radio Playback",
            NotificationManager.IMPORTANCE_LOW
        )

        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Radio starting…")
            .setContentText("Preparing audio")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()

        // Posted at once so the service is in the foreground before the player notification
        // exists; setupNotification later uses the same id 1, so the player's notification takes
        // the place of this one.
        startForeground(1, notification)
    }

    private fun setupNotification() {
        val channelId = "radio_playback"
        val manager = getSystemService(NotificationManager::class.java)

        val channel = NotificationChannel(
            channelId,
            "Radio Playback",
            NotificationManager.IMPORTANCE_LOW
        )

        manager.createNotificationChannel(channel)

        notificationManager = PlayerNotificationManager.Builder(
            this,
            1,
            channelId
        )
            .setSmallIconResourceId(R.drawable.radio_logo)
            .setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {

                override fun getCurrentContentTitle(player: Player): CharSequence {
                    return "Radio"
                }

                override fun createCurrentContentIntent(player: Player): PendingIntent? {
                    val intent = Intent(this@RadioService, MainActivity::class.java)

                    return PendingIntent.getActivity(
                        this@RadioService,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                }

                override fun getCurrentContentText(player: Player): CharSequence? {
                    return "Playing live stream"
                }

                // Decodes the logo synchronously on each call and leaves the callback unused.
                override fun getCurrentLargeIcon(
                    player: Player,
                    callback: PlayerNotificationManager.BitmapCallback
                ): Bitmap? {
                    return BitmapFactory.decodeResource(
                        resources,
                        R.drawable.radio_logo
                    )
                }

            }
            )
            .build()

        notificationManager.setPlayer(player)
        notificationManager.setMediaSessionToken(mediaSession.sessionCompatToken)
    }

    fun playStream(url: String, stationId: String) {
        currentStationId = stationId
        val mediaItem = MediaItem.fromUri(url)
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
    }

    fun stopStream() {
        // Pauses rather than stops, so the media item stays loaded.
        player.pause()
    }

    val isPlaying: Boolean
        get() = player.isPlaying

    fun setVolume(level: Float) {
        player.setVolume(level) // 0.0f to 1.0f
    }

    private fun startSleepTimer(minutes: Int) {
        sleepTimerJob?.cancel()
        if (minutes == 0) return

        sleepTimerJob = CoroutineScope(Dispatchers.Main).launch {
            // The Int product minutes * 60 is widened to Long by 1000L, so 30 minutes gives
            // 1,800,000 ms.
            delay(minutes * 60 * 1000L)
            stopStream()
            // Ending the service leads to onDestroy, which cancels this job and releases the
            // session and player.
            stopSelf()
        }
    }

    override fun onDestroy() {
        sleepTimerJob?.cancel()
        // The session is released before the player it wraps.
        mediaSession.release()
        player.release()
        super.onDestroy()
    }
}
