/*
 * Starts the app: onCreate copies the saved music, sound, voice, timer and language settings into
 * DataManager, prepares the sound effects, then fetches the ads configuration in a coroutine. A
 * failed fetch calls onConfigurationCallback directly, while fetched fields go to
 * RemoteConfigManager, which is built with this activity as its callback. Unless ads are off, the
 * callback creates the Unity Ads manager and loads a rewarded ad, which showRewardedAd later
 * plays.
 */
package com.tallario

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tallario.helper.AnalyticsHelper
import com.tallario.helper.SharedPrefsHelper
import com.tallario.online_data.RemoteConfigManager
import com.tallario.online_data.api.RetrofitInstance
import com.tallario.online_data.apimodels.AdsData
import com.tallario.online_data.apimodels.AppConfigurationsSingleton
import com.tallario.online_data.interfaces.ConfigurationCallback
import com.tallario.utils.AdProvider
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager
import com.tallario.utils.manger.UnityAdsManager
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), ConfigurationCallback {

    private val adsTableName = "AdsData"
    /**
     * Stays null while ads are off, so showRewardedAd reports a failure.
     */
    private var unityAdsManager: UnityAdsManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The keys are the ones SettingsDialogFragment and the quiz's language button store.
        DataManager.setMusicEnabled(SharedPrefsHelper.getBool(this, "music", true))
        DataManager.setSoundEnabled(SharedPrefsHelper.getBool(this, "sound", true))
        DataManager.setVoiceEnabled(SharedPrefsHelper.getBool(this, "voice", true))
        DataManager.setQuizTimerEnabled(SharedPrefsHelper.getBool(this, "timer", true))
        DataManager.quizLanguage = SharedPrefsHelper.getString(this, "lang", "English")
        SoundManager.initSoundEffects(this)
        fetchConfiguration()
    }

    private fun fetchConfiguration() {
        lifecycleScope.launch {
            // Any exception from the request, a network failure included, ends as null instead of
            // ending the coroutine, and an empty record list also gives null through firstOrNull.
            val adsData = try {
                RetrofitInstance.apiForAirTableData
                    .getAdsDataFromAirTable(adsTableName, "Bearer YOUR_AIRTABLE_API_KEY")
                    .records.firstOrNull()?.fields
            } catch (e: Exception) {
                null
            }
            // A failed fetch leaves adsData null, so the defaults of AdsData apply.
            if (adsData != null) RemoteConfigManager(this@MainActivity).setConfiguration(adsData)
            else onConfigurationCallback(false)
        }
    }

    override fun onConfigurationCallback(isSuccess: Boolean) {
        // Only a value of 0 turns ads off; any other value goes on to initialize Unity Ads and
        // load the first rewarded ad.
        if ((AppConfigurationsSingleton.adsData ?: AdsData()).isAdsEnabled == 0) return
        unityAdsManager = UnityAdsManager(this).apply { initializeUnityAds() }
        loadRewardedAd()
    }

    private fun loadRewardedAd() {
        // Reset first, so the flag reads UNITY only while an ad loaded after this call is waiting;
        // the onAdLoaded lambda sets it once the load succeeds.
        DataManager.currentRewardAdLoaded = AdProvider.NONE
        unityAdsManager?.loadRewardedAd(onAdLoaded = {
            DataManager.currentRewardAdLoaded = AdProvider.UNITY
        })
    }

    fun showRewardedAd(
        onAdFailedToLoad: () -> Unit,
        onAdDisplayed: () -> Unit,
        onUserEarnedReward: () -> Unit,
        onAdDismissed: () -> Unit
    ) {
        // Without a manager the failure callback runs at once and nothing else fires.
        val manager = unityAdsManager ?: return onAdFailedToLoad()
        // The next rewarded ad is loaded after a failed show and after every close, so one is
        // ready again; a skipped ad closes without onUserEarnedReward.
        manager.showRewardedAd(
            onAdCompleted = onUserEarnedReward,
            onAdDisplayed = onAdDisplayed,
            onAdFailedToShow = {
                onAdFailedToLoad()
                loadRewardedAd()
            },
            onAdClosed = {
                onAdDismissed()
                loadRewardedAd()
            }
        )
    }

    fun userButtonLogger() {
        AnalyticsHelper(this).logButtonClick("btn_leave_game", "PauseGameDialogFragment")
    }
}
