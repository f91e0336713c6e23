/*
 * Turns quiz, purchase, reward and navigation actions into Firebase Analytics events. Each method
 * except logQuizStart packs its arguments into a fresh Bundle under fixed keys and hands it to
 * logEvent. logEvent is the only place that calls the Firebase instance obtained when the helper
 * is built from a Context. No state is kept between calls, so the methods may be called in any
 * order.
 */
package com.tallario.helper

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsHelper(private val context: Context) {

    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * Single route to Firebase; a null params value, the default, logs the event name with no
     * parameters, as logQuizStart does.
     */
    fun logEvent(eventName: String, params: Bundle? = null) {
        firebaseAnalytics.logEvent(eventName, params)
    }

    fun logScreenView(screenName: String, screenClass: String) {
        // Uses Firebase's own parameter and event constants rather than literals so the event
        // matches Firebase's predefined screen_view event.
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass)
        }
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    fun logQuizStart() {
        logEvent("quiz_start")
    }

    fun logQuizEnd(score: Int, totalQuestions: Int) {
        val bundle = Bundle().apply {
            putInt("score", score)
            putInt("total_questions", totalQuestions)
        }
        logEvent("quiz_end", bundle)
    }

    fun logQuestionAnswered(questionNumber: Int, isCorrect: Boolean) {
        val bundle = Bundle().apply {
            putInt("question_number", questionNumber)
            putBoolean("is_correct", isCorrect)
        }
        logEvent("question_answered", bundle)
    }

    fun logTimeSpentOnQuestion(questionNumber: Int, timeInMilliseconds: Long) {
        val bundle = Bundle().apply {
            putInt("question_number", questionNumber)
            // The duration is stored as a Long under time_spent, so values beyond Int range, about
            // 24.8 days in milliseconds, still fit.
            putLong("time_spent", timeInMilliseconds)
        }
        logEvent("time_spent_on_question", bundle)
    }

    fun logButtonClick(buttonId: String, screenName: String) {
        val bundle = Bundle().apply {
            putString("button_id", buttonId)
            putString("screen_name", screenName)
        }
        logEvent("button_click", bundle)
    }

    fun logPopupInteraction(popupName: String, action: String) {
        val bundle = Bundle().apply {
            putString("popup_name", popupName)
            putString("action", action)
        }
        logEvent("popup_interaction", bundle)
    }

    /**
     * A two-argument call resolves to the overload above, because Kotlin prefers the candidate
     * that needs no default values, so this body runs only when screenName is passed explicitly.
     */
    fun logPopupInteraction(popupName: String, action: String, screenName: String? = null) {
        val bundle = Bundle().apply {
            putString("popup_name", popupName)
            putString("action", action)
            // When screenName is null the key is left out entirely rather than stored as a null
            // string.
            screenName?.let {
                putString("screen_name", it)
            }
        }
        logEvent("popup_interaction", bundle)
    }

    fun logPurchase(itemName: String, cost: Int, isSuccess: Boolean) {
        val bundle = Bundle().apply {
            putString("item_name", itemName)
            putInt("cost", cost)
            putBoolean("is_success", isSuccess)
        }
        logEvent("item_purchase", bundle)
    }

    fun logRewardCollection(prizeMoney: Int, diamonds: Int, correctAnswers: Int, lifelinesUsed: Int) {
        val bundle = Bundle().apply {
            putInt("prize_money", prizeMoney)
            putInt("diamonds", diamonds)
            putInt("correct_answers", correctAnswers)
            putInt("lifelines_used", lifelinesUsed)
        }
        logEvent("reward_collected", bundle)
    }

    fun logStarRating(stars: Int) {
        val bundle = Bundle().apply {
            putInt("stars", stars)
        }
        logEvent("star_rating", bundle)
    }

    fun logLevelProgression(level: Int, score: Int) {
        val bundle = Bundle().apply {
            putInt("level", level)
            putInt("score", score)
        }
        logEvent("level_progression", bundle)
    }
}
