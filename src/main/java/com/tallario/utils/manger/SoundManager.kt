/*
 * Keeps one looping background track in a MediaPlayer and a small set of short effects in a
 * SoundPool, with DataManager deciding which track plays and whether music and sounds are on.
 * initSoundEffects must run before playSoundEffect; until then the map is empty and every effect
 * request is silently dropped. releaseResources frees both players, after which initSoundEffects
 * can build a fresh pool.
 */
package com.tallario.utils.manger

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import com.tallario.R
import com.tallario.utils.SoundEffect

object SoundManager {

    /**
     * Holds the only MediaPlayer this object creates; stopBackgroundMusic stops it, releases it
     * and sets it back to null.
     */
    private var backgroundMusic: MediaPlayer? = null
    /**
     * Id of the track now in backgroundMusic, compared with DataManager.currentMusicResId to avoid
     * restarting the same track.
     */
    private var currentMusicResId: Int? = null
    private var soundPool: SoundPool? = null
    /**
     * Maps an effect's toString() name to the id returned by SoundPool.load, so callers must pass
     * that same string form.
     */
    private val soundEffects = mutableMapOf<String, Int>()
    fun initSoundEffects(context: Context) {
        // A non-null pool means effects were already loaded, so repeated calls do not load
        // duplicate sounds.
        if (soundPool != null) return // Already initialized

        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most five effects play at once; a sixth request makes the pool give up one of the
        // streams.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(attributes)
            .build()

        // load returns an id at once while decoding goes on in the background, so an effect played
        // right after init may stay silent.
        soundEffects[SoundEffect.AUDIENCE_POLL_SUSPENSE.toString()] = soundPool!!.load(context, R.raw.audio_audience_poll_suspense, 1)
        soundEffects[SoundEffect.CLICK.toString()] = soundPool!!.load(context, R.raw.audio_click, 1)
        soundEffects[SoundEffect.CLICK_5050.toString()] = soundPool!!.load(context, R.raw.audio_click_5050, 1)
        soundEffects[SoundEffect.CLICK_RECEIVE.toString()] = soundPool!!.load(context, R.raw.audio_click_receive, 1)
        soundEffects[SoundEffect.CLOCK_TICK.toString()] = soundPool!!.load(context, R.raw.audio_clock_tick, 1)
        soundEffects[SoundEffect.ERROR.toString()] = soundPool!!.load(context, R.raw.audio_error, 1)
        soundEffects[SoundEffect.HEART_BEAT.toString()] = soundPool!!.load(context, R.raw.audio_heart_beat, 1)
        soundEffects[SoundEffect.QUIZ_START.toString()] = soundPool!!.load(context, R.raw.audio_next_question, 1)
        soundEffects[SoundEffect.QUIZ_SEC.toString()] = soundPool!!.load(context, R.raw.audio_next_question_sec, 1)
        soundEffects[SoundEffect.PURCHASE.toString()] = soundPool!!.load(context, R.raw.audio_purchase, 1)
        soundEffects[SoundEffect.RIGHT.toString()] = soundPool!!.load(context, R.raw.audio_right_1, 1)
        soundEffects[SoundEffect.WRONG.toString()] = soundPool!!.load(context, R.raw.audio_wrong_1, 1)
        soundEffects[SoundEffect.DIALOG_CLOSE.toString()] = soundPool!!.load(context, R.raw.sound_dialog_close, 1)
    }


    fun playBackgroundMusic(context: Context) {
        // Restarts only when the wanted track changed, e.g. stored 5 and DataManager 7 gives a
        // restart, stored 5 and DataManager 5 does nothing.
        if (currentMusicResId == null || currentMusicResId != DataManager.currentMusicResId) {
            stopBackgroundMusic()

            // When music is disabled, the old track is still stopped and currentMusicResId stays
            // null, so a later call retries once music is enabled.
            if (DataManager.isMusicEnabled()) {
                backgroundMusic = MediaPlayer.create(context, DataManager.currentMusicResId).apply {
                    isLooping = true
                    setVolume(0.2f, .2f)
                    start()
                }
                currentMusicResId = DataManager.currentMusicResId
            }
        }
    }

    fun stopBackgroundMusic() {
        backgroundMusic?.apply {
            if (isPlaying) stop()
            release()
            backgroundMusic = null
            currentMusicResId = null
        }
    }

    /**
     * Silently returns when sounds are off, when the name has no loaded id, or when the pool was
     * released.
     */
    fun playSoundEffect(effectName: String) {
        if (!DataManager.isSoundEnabled()) return
        val soundId = soundEffects[effectName] ?: return
        // Full volume on both channels, priority 1, loop 0 so it plays once, normal rate.
        soundPool?.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    fun releaseResources() {
        stopBackgroundMusic()
        soundPool?.release()
        soundPool = null
    }
}
