/*
 * Wraps the Unity Ads SDK: it starts the SDK once and reports readiness to DataManager, loads a
 * rewarded and an interstitial unit, and shows them. Each load success sets a flag for its unit,
 * and the show methods check that flag. Any show failure or completion clears the flag, so callers
 * must load again before the next show. Every callback is optional, and a show without a loaded ad
 * reports failure at once through onAdFailedToShow.
 */
package com.tallario.utils.manger

import android.app.Activity
import android.content.Context
import android.util.Log
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.UnityAdsShowOptions

/**
 * The show methods cast context to Activity, so it must be an Activity when they are called.
 */
class UnityAdsManager(private val context: Context) {

    private val TAG = "UnityAdsManager"

    private val unityRewardAdUnit = "Rewarded_Android"

    private val unityInterAdUnit = "Interstitial_Android"

    /**
     * Set only by the load callbacks, and reset to false by a failed load, a failed show or a
     * finished show.
     */
    private var rewardedAdLoaded = false
    private var interstitialAdLoaded = false

    fun initializeUnityAds() {
        // Skips repeat calls, which also means the listener below does not fire again and
        // DataManager keeps its earlier readiness value.
        if (UnityAds.isInitialized()) {return}
        // The third argument turns SDK test mode off.
        UnityAds.initialize(context, "YOUR_UNITY_GAME_ID", false, object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
                // Other code reads this flag from DataManager to know the SDK is usable.
                DataManager.setIS_UNITY_SDK_READY(true)
                Log.d(TAG, "Unity Ads SDK initialized successfully")
            }
            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError,
                message: String
            ) {
                Log.d(TAG, "Unity Ads SDK initialization failed: $message")
                DataManager.setIS_UNITY_SDK_READY(false)
            }
        })
    }

    /**
     * On failure the caller gets the SDK message, or "Unknown error" when the message is null.
     */
    fun loadRewardedAd(onAdLoaded: (() -> Unit)? = null, onAdFailedToLoad: ((String) -> Unit)? = null) {
        UnityAds.load(unityRewardAdUnit, UnityAdsLoadOptions(), object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(adUnitId: String?) {
                Log.d(TAG, "Rewarded ad loaded successfully")
                rewardedAdLoaded = true
                onAdLoaded?.invoke()
            }

            override fun onUnityAdsFailedToLoad(
                adUnitId: String?,
                error: UnityAds.UnityAdsLoadError,
                message: String?
            ) {
                Log.d(TAG, "Rewarded ad failed to load: $message")
                rewardedAdLoaded = false
                onAdFailedToLoad?.invoke(message ?: "Unknown error")
            }
        })
    }

    /**
     * On a shown ad the order is onAdDisplayed, then onAdCompleted only for a full watch, then
     * onAdClosed; a failure calls only onAdFailedToShow.
     */
    fun showRewardedAd(
        onAdCompleted: (() -> Unit)? = null,
        onAdDisplayed: (() -> Unit)? = null,
        onAdFailedToShow: (() -> Unit)? = null,
        onAdClosed: (() -> Unit)? = null
    ) {
        if (rewardedAdLoaded) {
            UnityAds.show(context as Activity, unityRewardAdUnit, UnityAdsShowOptions(), object : IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(
                    adUnitId: String?,
                    error: UnityAds.UnityAdsShowError?,
                    message: String?
                ) {
                    Log.e(TAG, "Rewarded ad failed to show: $message")
                    rewardedAdLoaded = false
                    onAdFailedToShow?.invoke()
                }

                override fun onUnityAdsShowStart(adUnitId: String?) {
                    onAdDisplayed?.invoke()
                    Log.d(TAG, "Rewarded ad started showing")
                }

                override fun onUnityAdsShowClick(adUnitId: String?) {
                    Log.d(TAG, "Rewarded ad clicked")
                }

                override fun onUnityAdsShowComplete(
                    adUnitId: String?,
                    showCompletionState: UnityAds.UnityAdsShowCompletionState?
                ) {
                    // A SKIPPED or null state gives no reward but still reaches onAdClosed below.
                    if (showCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        Log.d(TAG, "User watched the full ad, rewarding")
                        onAdCompleted?.invoke()
                    } else {
                        Log.d(TAG, "Rewarded ad skipped")
                    }
                    // The ad was used up, so showRewardedAd will refuse until loadRewardedAd
                    // succeeds again.
                    rewardedAdLoaded = false
                    onAdClosed?.invoke()
                }
            })
        } else {
            Log.d(TAG, "Rewarded ad is not ready yet.")
            // Reported the same way as a show failure, so callers need one path for both cases.
            onAdFailedToShow?.invoke()
        }
    }

    fun loadInterstitialAd(onAdLoaded: (() -> Unit)? = null, onAdFailedToLoad: ((String) -> Unit)? = null) {
        UnityAds.load(unityInterAdUnit, UnityAdsLoadOptions(), object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(adUnitId: String?) {
                Log.d(TAG, "Interstitial ad loaded successfully")
                interstitialAdLoaded = true
                onAdLoaded?.invoke()
            }

            override fun onUnityAdsFailedToLoad(
                adUnitId: String?,
                error: UnityAds.UnityAdsLoadError,
                message: String?
            ) {
                Log.d(TAG, "Interstitial ad failed to load: $message")
                interstitialAdLoaded = false
                onAdFailedToLoad?.invoke(message ?: "Unknown error")
            }
        })
    }

    /**
     * Unlike the rewarded flow, there is no completion or close callback, only display and
     * failure.
     */
    fun showInterstitialAd(onAdDisplayed: (() -> Unit)? = null, onAdFailedToShow: (() -> Unit)? = null) {
        if (interstitialAdLoaded) {
            UnityAds.show(context as Activity, unityInterAdUnit, UnityAdsShowOptions(), object : IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(
                    adUnitId: String?,
                    error: UnityAds.UnityAdsShowError?,
                    message: String?
                ) {
                    Log.e(TAG, "Interstitial ad failed to show: $message")
                    interstitialAdLoaded = false
                    onAdFailedToShow?.invoke()
                }

                override fun onUnityAdsShowStart(adUnitId: String?) {
                    Log.d(TAG, "Interstitial ad started showing")
                    onAdDisplayed?.invoke()
                }

                override fun onUnityAdsShowClick(adUnitId: String?) {
                    Log.d(TAG, "Interstitial ad clicked")
                }

                override fun onUnityAdsShowComplete(
                    adUnitId: String?,
                    showCompletionState: UnityAds.UnityAdsShowCompletionState?
                ) {
                    Log.d(TAG, "Interstitial ad complete")
                    // Clearing the flag forces a new loadInterstitialAd before the next show; the
                    // caller is not notified of completion.
                    interstitialAdLoaded = false
                }
            })
        } else {
            Log.d(TAG, "Interstitial ad is not ready yet.")
            onAdFailedToShow?.invoke()
        }
    }
}
