/*
 * Checks the ads flow: UnityAdsManager's rewarded and interstitial callbacks in each outcome,
 * MainActivity's rewarded path, and how the served configuration turns ads on or off. Each test
 * records callback names in events and compares the exact sequence.
 */
package com.tallario

import com.tallario.online_data.apimodels.AppConfigurationsSingleton
import com.tallario.utils.AdProvider
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.UnityAdsManager
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdsConfigTest : AppTestBase() {
    private val events = mutableListOf<String>()
    /**
     * The lambdas go in by position and record reward, shown, failed and closed in the order of
     * the parameters.
     */
    private fun UnityAdsManager.showRewarded() = showRewardedAd(
        { events += "reward" }, { events += "shown" }, { events += "failed" }, { events += "closed" })

    @Test fun rewardedAdPathsRewardOnlyACompletedAd() {
        val ads = UnityAdsManager(launch())
        // Nothing is loaded yet, so only the failure callback fires.
        ads.showRewarded()
        assertEquals(listOf("failed"), events)
        events.clear(); ads.loadRewardedAd(); ads.showRewarded()
        assertEquals(listOf("shown", "reward", "closed"), events)
        // A skipped ad is shown and closed but earns no reward.
        events.clear(); ads.loadRewardedAd(); UnityAds.nextShowCompletionState = UnityAds.UnityAdsShowCompletionState.SKIPPED
        ads.showRewarded()
        assertEquals(listOf("shown", "closed"), events)
        // A show error reports only failure, with no shown or closed.
        events.clear(); ads.loadRewardedAd(); UnityAds.nextShowError = UnityAds.UnityAdsShowError.VIDEO_PLAYER_ERROR
        ads.showRewarded()
        assertEquals(listOf("failed"), events)
    }

    @Test fun loadBeforeInitializingFailsAndInterstitialShowsAfterLoading() {
        val ads = UnityAdsManager(launch())
        UnityAds.initialized = false
        ads.loadInterstitialAd(onAdFailedToLoad = { events += "load failed: $it" })
        ads.showInterstitialAd({ events += "shown" }, { events += "failed" })
        ads.initializeUnityAds()
        ads.loadInterstitialAd(onAdLoaded = { events += "loaded" })
        ads.showInterstitialAd({ events += "shown" }, { events += "failed" })
        // Before initializing, the load fails with the SDK's message and the show fails; after it
        // both succeed.
        assertEquals(listOf("load failed: Unity Ads is not initialized", "failed", "loaded", "shown"), events)
    }

    @Test fun mainActivityShowsTheRewardedAdAndLoadsTheNext() {
        launch().showRewardedAd({ events += "failed" }, { events += "shown" }, { events += "reward" }, { events += "closed" })
        assertEquals(listOf("shown", "reward", "closed"), events)
        // UNITY again after the close shows the next ad was loaded.
        assertEquals(AdProvider.UNITY, DataManager.currentRewardAdLoaded)
    }

    @Test fun adsDisabledByTheRemoteConfigStayOff() {
        // Rewrites the served record so the fetch returns ads off; resetHost restores the file
        // before the next test.
        Airtable.records.writeText(Airtable.records.readText().replace("\"isAdsEnabled\": 1", "\"isAdsEnabled\": 0"))
        launch(adsExpected = false).showRewardedAd({ events += "failed" }, {}, {}, {})
        assertEquals(0, AppConfigurationsSingleton.adsData?.isAdsEnabled)
        assertFalse(UnityAds.isInitialized())
        assertEquals(AdProvider.NONE, DataManager.currentRewardAdLoaded)
        assertEquals(listOf("failed"), events)
    }

    /**
     * Deleting the record file makes the fetch fail, so no configuration is stored, yet ads still
     * start from the defaults.
     */
    @Test fun failedFetchKeepsTheDefaultsWithAdsOn() {
        Airtable.records.delete()
        launch()
        assertNull(AppConfigurationsSingleton.adsData)
        assertTrue(UnityAds.isInitialized())
    }
}
