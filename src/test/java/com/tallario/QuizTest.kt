/*
 * Plays the quiz screen through whole games. It opens with the secondary-language question, a
 * prize ladder from 100 to 1000000, lifeline badges, a running timer, music and speech. A right
 * answer lights the next prize box, while a wrong one or a timeout leads home, and fifteen right
 * answers end in the game-over dialog. With ads on, a first loss offers a second chance by
 * rewarded ad, usable once per game. Back pauses the timer, and the language button switches
 * between the two sets of question fields and stores the choice.
 */
package com.tallario

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tallario.helper.SharedPrefsHelper
import com.tallario.utils.manger.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

class QuizTest : AppTestBase() {
    private fun imageOf(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    private fun timer() = text(R.id.tvCountDownTimer).toInt()
    private fun options() = listOf(R.id.tvOptionText1, R.id.tvOptionText2, R.id.tvOptionText3, R.id.tvOptionText4).map { text(it) }

    @Test fun playOpensQuizWithQuestionLadderBadgesTimerAndVoice() {
        // Makes the shadow speech engine report English as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale("en"))
        play()
        assertEquals(R.id.quizFragment, nav.currentDestination?.id)
        val q = shown()
        assertEquals(listOf(q.secopta, q.secoptb, q.secoptc, q.secoptd), options())
        assertEquals("100", text(R.id.tvPrize1))
        assertEquals("1000000", text(R.id.tvPrize15))
        assertEquals("03", text(R.id.tvBadgeLifeLine4))
        assertTrue(timer() in 45..55)
        assertTrue(music()!!.isPlaying)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the host's speech engine is ready
        val spoken = tts.lastSpokenText
        // The message argument prints what was spoken when the check fails; the text must hold the
        // question and the fourth option.
        assertTrue(spoken, spoken.contains(q.secqtext!!) && spoken.contains(q.secoptd!!))
    }

    @Test fun rightAnswerLightsLadderAndBringsNextQuestion() {
        play()
        val first = shown()
        answer(right = true)
        assertEquals(1, DataManager.correctAnswerCount)
        assertEquals(R.drawable.pr_gold, imageOf(R.id.imgPrizeBox1))
        // 2.1 s of idle time passes the pause after an answer before the next question is awaited.
        idleFor(2_100)
        awaitQuestion()
        assertNotEquals(first.secqtext, text(R.id.tvQuizText))
    }

    @Test fun wrongAnswerShowsRightOptionGreenAndEndsGame() {
        play()
        val right = optionFor(shown().correct!!)
        answer(right = false)
        // After a wrong answer the right option's image turns green before the game ends.
        assertEquals(R.drawable.option_green, imageOf(right))
        idleFor(2_100)
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
    }

    @Test fun fifteenRightAnswersEndTheGameWithTheTopPrize() {
        play()
        repeat(15) { i ->
            answer(right = true)
            idleFor(2_100)
            // No question follows the fifteenth answer, so only the first fourteen wait for one.
            if (i < 14) awaitQuestion()
        }
        assertEquals(15, DataManager.correctAnswerCount)
        // A won game goes straight to game over, with no second-chance offer.
        assertNull(dialog("SecondChanceDialog"))
        assertNotNull(dialog("GameOverDialog"))
    }

    @Test fun gameOverDialogGivesRewardsAndPlayAgainStartsNewQuiz() {
        // Turns isAdsEnabled off in the served records and launches again, so a loss ends in game
        // over instead of the second-chance offer seen with ads on.
        Airtable.records.writeText(Airtable.records.readText().replace("\"isAdsEnabled\": 1", "\"isAdsEnabled\": 0"))
        launch(adsExpected = false)
        play()
        answer(right = true); idleFor(2_100); awaitQuestion()
        answer(right = false); idleFor(2_200)
        assertNotNull(dialog("GameOverDialog"))
        idleFor(2_100)
        // One right answer pays 100 coins and 60 diamonds, and 100 is stored as money.
        assertEquals("100", text(R.id.tvCoins))
        assertEquals("60", text(R.id.tvDiamonds))
        assertEquals(100L, SharedPrefsHelper.getLong(context, "money", 0))
        // Recreating the activity must leave money at 100, so the reward is not paid again.
        activity = controller.recreate().get(); idleFor(2_100)
        assertEquals("100", text(R.id.tvCoins))
        assertEquals(100L, SharedPrefsHelper.getLong(context, "money", 0))
        click(R.id.btnAgain)
        awaitQuestion()
        assertEquals(R.id.quizFragment, nav.currentDestination?.id)
        assertNull(dialog("GameOverDialog"))
    }

    @Test fun secondChanceByRewardedAdContinuesThenNextLossIsGameOver() {
        play()
        answer(right = true); idleFor(2_100); awaitQuestion()
        answer(right = false); idleFor(2_200)
        assertNotNull(dialog("SecondChanceDialog"))
        // Continue watches the rewarded ad, which the ad stub completes at once.
        click(R.id.btnContinue)
        restart()
        assertEquals(View.VISIBLE, view<View>(R.id.holderResume).visibility)
        click(R.id.holderResume)
        awaitQuestion()
        restart()
        // The second chance is marked used and keeps the one right answer, so the next wrong
        // answer goes to game over.
        assertTrue(DataManager.secondChanceUsed)
        assertEquals(1, DataManager.correctAnswerCount)
        answer(right = false); idleFor(2_200)
        assertNull(dialog("SecondChanceDialog"))
        assertNotNull(dialog("GameOverDialog"))
    }

    @Test fun timerAtZeroEndsTheGame() {
        play()
        idleFor(60_000)
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
    }

    @Test fun backOpensPauseDialogThatHoldsTheTimerAndResumes() {
        play()
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        assertNotNull(dialog("PauseGameDialog"))
        val paused = timer()
        idleFor(5_000)
        assertEquals(paused, timer())
        click(R.id.btnResume)
        assertNull(dialog("PauseGameDialog"))
        idleFor(3_000)
        assertTrue(timer() < paused)
    }

    @Test fun languageButtonSwapsQuestionOptionsFlagAndIsKept() {
        play()
        val q = shown()
        click(R.id.btnLangSwap)
        assertEquals(q.qtext, text(R.id.tvQuizText))
        assertEquals(listOf(q.opta, q.optb, q.optc, q.optd), options())
        assertEquals(R.drawable.lang_secondary, imageOf(R.id.btnLangSwap))
        // The choice is stored as Other under lang, the value StartAppTest restores at launch.
        assertEquals("Other", SharedPrefsHelper.getString(context, "lang", ""))
        click(R.id.btnLangSwap)
        assertEquals(q.secqtext, text(R.id.tvQuizText))
    }
}
