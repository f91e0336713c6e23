/*
 * Process-wide holder for the latest AdsData, null until something assigns it, as setConfiguration
 * does.
 */
package com.tallario.online_data.apimodels

object AppConfigurationsSingleton {

    var adsData:AdsData?=null

}
