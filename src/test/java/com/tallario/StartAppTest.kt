/*
 * Stores music off and the language Other before launch(). It then checks that startup lands on
 * the home screen, loads both settings into DataManager, reads the configuration with appVersion
 * 1, and initializes Unity Ads with Unity recorded as the loaded rewarded-ad provider.
 */
package com.tallario

import android.widget.Button
import com.tallario.online_data.apimodels.AppConfigurationsSingleton
import com.tallario.helper.SharedPrefsHelper
import com.tallario.utils.AdProvider
import com.tallario.utils.manger.DataManager
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The README's start: launches MainActivity against the stand-ins and prints what it shows and did. */
class StartAppTest : AppTestBase() {
    @Test fun startRestoresSettingsShowsHomeAndSetsUpConfigAndAds() {
        SharedPrefsHelper.storeBool(context, "music", false)
        SharedPrefsHelper.storeString(context, "lang", "Other")
        launch()
        // These lines only print to the test output; the asserts below do the checking.
        println("Home screen: " + listOf(R.id.btnPlay, R.id.btnSettings).joinToString { "[" + view<Button>(it).text + "]" })
        println("Configuration received: ${AppConfigurationsSingleton.adsData}")
        println("Unity Ads initialized: ${UnityAds.isInitialized()}, rewarded ad: ${DataManager.currentRewardAdLoaded}")
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
        assertFalse(DataManager.isMusicEnabled())
        assertEquals("Other", DataManager.quizLanguage)
        assertEquals(1, AppConfigurationsSingleton.adsData?.appVersion)
        assertTrue(UnityAds.isInitialized())
        assertEquals(AdProvider.UNITY, DataManager.currentRewardAdLoaded)
    }
}
