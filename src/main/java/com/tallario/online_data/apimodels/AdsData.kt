/*
 * Gson model of the configuration fields read from each record. Every parameter has a default, so
 * fields missing from the JSON keep these values.
 */
package com.tallario.online_data.apimodels

import com.google.gson.annotations.SerializedName

data class AdsData(
    @SerializedName("appVersion")
    val appVersion : Int? = null,
    @SerializedName("appSize")
    val appSize : String?="none",
    @SerializedName("appUrl")
    val appUrl : String?="none",
    @SerializedName("changeLog")
    val changeLog : String="none",
    @SerializedName("isAdsEnabled")
    val isAdsEnabled    : Int? = 1,
    @SerializedName("isUpdateCancelable")
    val isUpdateCancelable : Boolean =true
)
