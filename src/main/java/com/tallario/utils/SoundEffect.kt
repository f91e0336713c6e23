/*
 * Names the sound effects; callers pass a constant's toString() text to
 * SoundManager.playSoundEffect.
 */
package com.tallario.utils

enum class SoundEffect {
    AUDIENCE_POLL_SUSPENSE,
    CLICK,
    CLICK_5050,
    CLICK_RECEIVE,
    CLOCK_TICK,
    ERROR,
    HEART_BEAT,
    QUIZ_START,
    QUIZ_SEC,
    PURCHASE,
    RIGHT,
    WRONG,
    DIALOG_CLOSE
}
