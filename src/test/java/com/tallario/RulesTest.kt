/*
 * Checks game rules that span screens and games. These are the rewards the game-over dialog pays
 * for each right-answer count, how the stored question order and lastIndex carry across games and
 * are reshuffled at the end, and the game over that follows either giving up a second chance or
 * leaving after a right answer.
 */
package com.tallario

import android.widget.ImageView
import com.tallario.helper.SharedPrefsHelper
import com.tallario.ui.dialogs.GameOverDialogFragment
import com.tallario.utils.manger.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : AppTestBase() {
    private fun stars() = listOf(R.id.gameStar1, R.id.gameStar2, R.id.gameStar3)
        .count { shadowOf(view<ImageView>(it).drawable).createdFromResId == R.drawable.ic_star }

    @Test fun gameOverRewardsFollowTheRightAnswerCountAndAddUp() {
        launch()
        var money = 0L
        var diamonds = 0L
        // Each triple holds right answers, coins and filled stars; 4 right answers pay 500 coins,
        // 240 diamonds and one star.
        for ((right, prize, star) in listOf(Triple(0, 0, 0), Triple(3, 300, 0), Triple(4, 500, 1), Triple(10, 32000, 2),
                Triple(12, 125000, 2), Triple(13, 250000, 3), Triple(15, 1000000, 3))) {
            // The count is set directly and the dialog is shown by hand, so no game is played.
            DataManager.correctAnswerCount = right
            GameOverDialogFragment().show(screen.parentFragmentManager, "GameOverDialog")
            idleFor(2_100)
            // Rewards add up across dialogs: after 0, 3 and 4 right answers, money is 800 and
            // diamonds 420.
            money += prize; diamonds += right * 60
            assertEquals("$right", "$prize", text(R.id.tvCoins))
            assertEquals("$right", "${right * 60}", text(R.id.tvDiamonds))
            assertEquals("$right", star, stars())
            assertEquals(money, SharedPrefsHelper.getLong(context, "money", 0))
            assertEquals(diamonds, SharedPrefsHelper.getLong(context, "diamonds", 0))
            click(R.id.btnCollect)
            assertNull(dialog("GameOverDialog"))
        }
    }

    @Test fun questionsWalkTheStoredOrderReshuffleAtTheEndAndCarryOverGames() {
        launch()
        val all = questions()
        // A reversed order with lastIndex 3 makes position 4 the next question; leaving and
        // playing again moves to position 5 and stores it as lastIndex.
        val order = all.indices.reversed().toList().toIntArray()
        SharedPrefsHelper.storeIntArray(context, order)
        SharedPrefsHelper.storeInt(context, "lastIndex", 3)
        play()
        assertEquals(all[order[4]], shown())
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        click(R.id.btnLeaveGame)
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
        play()
        assertEquals(all[order[5]], shown())
        assertEquals(5, SharedPrefsHelper.getInt(context, "lastIndex", 0))
        // At the last position, the next play stores a fresh permutation of all indices, resets
        // lastIndex to 0 and shows position 0.
        SharedPrefsHelper.storeInt(context, "lastIndex", all.size - 1)
        launch(); play()
        val reshuffled = SharedPrefsHelper.getIntArray(context)!!
        assertEquals(all.indices.toList(), reshuffled.sorted())
        assertEquals(0, SharedPrefsHelper.getInt(context, "lastIndex", -1))
        assertEquals(all[reshuffled[0]], shown())
    }

    @Test fun givingUpTheSecondChanceShowsGameOver() {
        play()
        answer(right = true); idleFor(2_100); awaitQuestion()
        answer(right = false); idleFor(2_200)
        click(R.id.btnGiveUp)
        assertNull(dialog("SecondChanceDialog"))
        assertNotNull(dialog("GameOverDialog"))
    }

    @Test fun leavingAfterARightAnswerShowsGameOverAndGoesHome() {
        play()
        answer(right = true); idleFor(2_100); awaitQuestion()
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        click(R.id.btnLeaveGame)
        assertNotNull(dialog("GameOverDialog"))
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
    }
}
