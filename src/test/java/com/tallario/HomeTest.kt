/*
 * Tests the home screen and settings. The settings dialog toggles music at once and opens the
 * store and privacy pages, and each other toggle flips its DataManager flag, overlay and stored
 * value together. A stored timer-off hides the quiz clock, back asks before exiting, and
 * SoundManager plays only when enabled.
 */
package com.tallario

import android.media.SoundPool
import android.net.Uri
import android.view.View
import com.tallario.helper.SharedPrefsHelper
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTestBase() {
    /**
     * Reads SoundManager's private pool through reflection and wraps it in its Robolectric shadow
     * to see which sounds were played.
     */
    private fun soundPool() = shadowOf(SoundManager::class.java.getDeclaredField("soundPool")
        .apply { isAccessible = true }.get(SoundManager) as SoundPool)
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE

    @Test fun settingsToggleMusicAtOnceAndOpenStoreAndPrivacyPages() {
        launch()
        click(R.id.btnSettings)
        assertNotNull(dialog("SettingsDialog"))
        click(R.id.btnMusic)
        // Turning music off releases the player at once.
        assertNull(music())
        assertFalse(SharedPrefsHelper.getBool(context, "music", true))
        assertTrue(visible(R.id.imgDisableMusic))
        click(R.id.btnMusic)
        assertTrue(music()!!.isPlaying)
        click(R.id.btnRateUs)
        assertEquals(Uri.parse("market://details?id=com.tallario"), shadowOf(activity).nextStartedActivity.data)
        click(R.id.btnPrivacyPolicy)
        assertEquals(Uri.parse(DataManager.getPrivacyPolicyUrl()), shadowOf(activity).nextStartedActivity.data)
        click(R.id.btnPopUpCross)
        assertNull(dialog("SettingsDialog"))
    }

    @Test fun eachSettingTogglesItsFlagOverlayAndStoredValue() {
        launch()
        click(R.id.btnSettings)
        val settings = listOf(
            Triple(R.id.btnSound, R.id.imgDisableSound, "sound") to { DataManager.isSoundEnabled() },
            Triple(R.id.btnVoice, R.id.imgDisableVoice, "voice") to { DataManager.isVoiceEnabled() },
            Triple(R.id.btnTimer, R.id.imgDisableTimer, "timer") to { DataManager.isQuizTimerEnabled() })
        for ((ids, flag) in settings) {
            val (button, overlay, key) = ids
            // Each setting starts on from onCreate's defaults, so the first click turns it off and
            // the second back on.
            for (on in listOf(false, true)) {
                click(button)
                assertEquals(key, on, flag())
                assertEquals(key, !on, visible(overlay))
                // Using !on as the read default means a missing key cannot pass the check.
                assertEquals(key, on, SharedPrefsHelper.getBool(context, key, !on))
            }
        }
    }

    @Test fun timerOffHidesTheClockInTheNextQuiz() {
        SharedPrefsHelper.storeBool(context, "timer", false)
        play()
        assertFalse(visible(R.id.holderTimer))
        // A full minute with the timer off still leaves the quiz open.
        idleFor(60_000)
        assertEquals(R.id.quizFragment, nav.currentDestination?.id)
    }

    @Test fun backOnHomeAsksToExit() {
        launch()
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        click(R.id.btnExitNo)
        assertNull(dialog("ExitAppDialog"))
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        click(R.id.btnPopUpCross)
        assertNull(dialog("ExitAppDialog"))
        // No and the cross both close the dialog without finishing; only yes finishes the
        // activity.
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        click(R.id.btnExitYes)
        assertTrue(activity.isFinishing)
    }

    @Test fun soundManagerPlaysEffectsAndLoopingMusicOnlyWhenOn() {
        launch()
        SoundManager.playSoundEffect(SoundEffect.RIGHT.toString())
        assertTrue(soundPool().wasResourcePlayed(R.raw.audio_right_1))
        DataManager.setSoundEnabled(false)
        SoundManager.playSoundEffect(SoundEffect.WRONG.toString())
        // With sound off the effect is skipped, so the pool never plays it.
        assertFalse(soundPool().wasResourcePlayed(R.raw.audio_wrong_1))
        SoundManager.playBackgroundMusic(activity)
        assertTrue(music()!!.isLooping && music()!!.isPlaying)
        SoundManager.stopBackgroundMusic()
        DataManager.setMusicEnabled(false)
        SoundManager.playBackgroundMusic(activity)
        // With music off playBackgroundMusic creates no player.
        assertNull(music())
    }
}
