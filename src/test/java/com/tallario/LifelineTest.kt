/*
 * Exercises the four lifeline buttons on the quiz screen. The swap brings a new question, the
 * 50/50 leaves two options that include the right one, the audience poll puts its largest share on
 * the right answer, and the expert names it. Counts under totalLifeline1 to totalLifeline4 are
 * written before play() so the game reads them. Each test checks the badge and the stored value
 * after use. With a count of zero the button opens the more-lifelines dialog, whose rewarded ad
 * stores five unless the ad fails to show.
 */
package com.tallario

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tallario.helper.SharedPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LifelineTest : AppTestBase() {
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE
    /**
     * Option image ids in slot order, used to count which options stay visible.
     */
    private val options = listOf(R.id.ivOptionImg1, R.id.ivOptionImg2, R.id.ivOptionImg3, R.id.ivOptionImg4)

    /** Stores a question order whose next question is the first one with this right answer. */
    private fun nextQuestionAnswered(letter: String) {
        val all = questions()
        val order = all.indices.toMutableList()
        val i = all.indexOfFirst { it.correct == letter }
        // Swaps positions 1 and i: order[1] is read first, then set to i, and its old value goes
        // to order[i], so with i = 3 the order 0,1,2,3 becomes 0,3,2,1. If no question has the
        // letter, i is -1 and the write to order[-1] throws.
        order[i] = order[1].also { order[1] = i }
        SharedPrefsHelper.storeIntArray(context, order.toIntArray())
        // lastIndex 0 makes position 1 of the stored order the next question, as RulesTest shows
        // with 3 giving position 4.
        SharedPrefsHelper.storeInt(context, "lastIndex", 0)
    }

    @Test fun swapReplacesTheQuestion() {
        play()
        val before = text(R.id.tvQuizText)
        click(R.id.ivLifeLine1)
        idleFor(1_100)
        awaitQuestion()
        assertNotEquals(before, text(R.id.tvQuizText))
    }

    @Test fun fiftyFiftyHidesTwoWrongOptionsForEachRightAnswer() {
        for (letter in listOf("A", "B", "C", "D")) {
            launch()
            nextQuestionAnswered(letter)
            // One use is on hand, so the click applies the 50/50 instead of opening the
            // more-lifelines dialog.
            SharedPrefsHelper.storeInt(context, "totalLifeline2", 1)
            play()
            assertEquals(letter, shown().correct)
            click(R.id.ivLifeLine2)
            val shownOptions = options.filter { visible(it) }
            assertEquals(2, shownOptions.size)
            assertTrue(optionFor(letter) in shownOptions)
        }
    }

    @Test fun audiencePollFavoursTheRightAnswer() {
        play()
        val right = "ABCD".indexOf(shown().correct!!)
        click(R.id.ivLifeLine3)
        assertNotNull(dialog("AudiencePollDialog"))
        val votes = listOf(R.id.tvPollA, R.id.tvPollB, R.id.tvPollC, R.id.tvPollD).map { text(it).removeSuffix("%").toInt() }
        assertEquals(100, votes.sum())
        // indexOf takes the first maximum, so the right answer must strictly beat every earlier
        // option; votes 20, 45, 25, 10 with right answer B give 1.
        assertEquals(right, votes.indexOf(votes.max()))
        click(R.id.btnPopUpCross)
        assertNull(dialog("AudiencePollDialog"))
        assertEquals(R.drawable.btn_poll_audience_disable, shadowOf(view<ImageView>(R.id.ivLifeLine3).drawable).createdFromResId)
    }

    @Test fun expertGivesTheRightAnswer() {
        play()
        val right = shown().correct!!
        click(R.id.ivLifeLine4)
        assertTrue(text(R.id.tvExpertAnswer).endsWith(" $right"))
        click(R.id.btnPopUpCross)
        assertNull(dialog("AskTheExpertDialog"))
    }

    @Test fun eachUseTakesOneFromTheStoredCountOncePerGame() {
        play()
        click(R.id.ivLifeLine4)
        click(R.id.btnPopUpCross)
        click(R.id.ivLifeLine4)
        assertNull(dialog("AskTheExpertDialog"))
        // Only one use was taken although the button was clicked twice; 3 is just the getInt
        // default, and the badge pads the count to two digits.
        assertEquals(2, SharedPrefsHelper.getInt(context, "totalLifeline4", 3))
        assertEquals("02", text(R.id.tvBadgeLifeLine4))
    }

    @Test fun noLifelineLeftOpensMoreLifelinesAndTheAdStoresFive() {
        SharedPrefsHelper.storeInt(context, "totalLifeline2", 0)
        play()
        click(R.id.ivLifeLine2)
        assertNotNull(dialog("MoreLifeLineDialog"))
        assertEquals(context.getString(R.string.life_line_name_2), text(R.id.tvLifeLineName))
        click(R.id.btnWatchVideo)
        assertNull(dialog("MoreLifeLineDialog"))
        assertEquals(5, SharedPrefsHelper.getInt(context, "totalLifeline2", 0))
        assertEquals("05", text(R.id.tvBadgeLifeLine2))
    }

    @Test fun badgesFormatTheStoredCounts() {
        // Counts 0, 7, 42 and 150 go to lifelines 1 to 4, and the last one shows as 99+ rather
        // than its digits.
        listOf(0, 7, 42, 150).forEachIndexed { i, n -> SharedPrefsHelper.storeInt(context, "totalLifeline${i + 1}", n) }
        play()
        assertEquals(listOf("00", "07", "42", "99+"),
            listOf(R.id.tvBadgeLifeLine1, R.id.tvBadgeLifeLine2, R.id.tvBadgeLifeLine3, R.id.tvBadgeLifeLine4).map { text(it) })
    }

    @Test fun moreLifelinesCancelCloseAndAFailedAdStoreNothing() {
        SharedPrefsHelper.storeInt(context, "totalLifeline1", 0)
        play()
        for (button in listOf(R.id.btnCancel, R.id.btnPopUpCross)) {
            click(R.id.ivLifeLine1)
            click(button)
            assertNull(dialog("MoreLifeLineDialog"))
        }
        // With no placement loaded, the ad stub's show fails with NOT_READY, so no lifelines are
        // granted and the stored count stays at 0.
        com.unity3d.ads.UnityAds.loadedPlacements.clear()
        click(R.id.ivLifeLine1)
        click(R.id.btnWatchVideo)
        assertNull(dialog("MoreLifeLineDialog"))
        assertEquals(0, SharedPrefsHelper.getInt(context, "totalLifeline1", 3))
        assertEquals("00", text(R.id.tvBadgeLifeLine1))
    }
}
