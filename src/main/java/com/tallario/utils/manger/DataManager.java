/*
 * Holds app-wide game state in static fields shared by every screen: settings flags, quiz
 * counters, lifeline state, the current correct answer and the ad status. Callers use both the
 * accessors and the public fields directly, and both reach the same values. Nothing is saved here;
 * MainActivity reloads the settings from preferences at start.
 */
package com.tallario.utils.manger;

import com.tallario.R;
import com.tallario.utils.AdProvider;

public class DataManager {
    public static int correctAnswerCount = 0;
    public static int lifeLineUseCount = 0;
    public static int currentMusicResId = R.raw.audio_next_question_sec;
    public static boolean isMusicEnabled = true;
    public static boolean isSoundEnabled = true;
    public static boolean isVoiceEnabled = true;
    public static boolean isQuizTimerEnabled = true;
    public static String privacyPolicyUrl = "https://YOUR_PRIVACY_POLICY_URL";
    public static boolean IS_UNITY_SDK_READY = false;
    public static int activeLifeLinePosition = 0;
    public static boolean secondChanceUsed = false;
    public static boolean rewardVideoCompletedFor_2ndChance = false;
    // "English" or "Other"
    public static String quizLanguage = "English";
    /**
     * Read by both lifeline dialogs after their onDialogShow hook; AudiencePollDialogFragment
     * matches it against the letters A to D.
     */
    public static String currentCorrectAnswer = "";
    /**
     * MainActivity sets NONE when a rewarded load starts and UNITY when it completes.
     */
    public static AdProvider currentRewardAdLoaded = AdProvider.NONE;

    public static void setCurrentMusicResId(int resId) { currentMusicResId = resId; }

    public static boolean isMusicEnabled() { return isMusicEnabled; }

    public static void setMusicEnabled(boolean enabled) { isMusicEnabled = enabled; }

    public static boolean isSoundEnabled() { return isSoundEnabled; }

    public static void setSoundEnabled(boolean enabled) { isSoundEnabled = enabled; }

    public static boolean isVoiceEnabled() { return isVoiceEnabled; }

    public static void setVoiceEnabled(boolean enabled) { isVoiceEnabled = enabled; }

    public static boolean isQuizTimerEnabled() { return isQuizTimerEnabled; }

    public static void setQuizTimerEnabled(boolean enabled) { isQuizTimerEnabled = enabled; }

    public static String getPrivacyPolicyUrl() { return privacyPolicyUrl; }

    public static void setIS_UNITY_SDK_READY(boolean ready) { IS_UNITY_SDK_READY = ready; }

    public static boolean isRewardVideoCompletedFor_2ndChance() { return rewardVideoCompletedFor_2ndChance; }

    public static void setRewardVideoCompletedFor_2ndChance(boolean completed) { rewardVideoCompletedFor_2ndChance = completed; }
}
