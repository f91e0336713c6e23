/*
 * Stores the given AdsData in AppConfigurationsSingleton before notifying the callback with true,
 * so the callback can already read the new value.
 */
package com.tallario.online_data

import com.tallario.online_data.apimodels.AdsData
import com.tallario.online_data.apimodels.AppConfigurationsSingleton
import com.tallario.online_data.interfaces.ConfigurationCallback

class RemoteConfigManager(private var configurationCallback: ConfigurationCallback){

    fun setConfiguration(adsData: AdsData){
        AppConfigurationsSingleton.adsData = adsData
        configurationCallback.onConfigurationCallback(true)
    }
}
