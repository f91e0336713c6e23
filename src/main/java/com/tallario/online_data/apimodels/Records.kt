/*
 * One Airtable record; its fields parse as AdsData, defaulting to values identical to AdsData's
 * own defaults.
 */
package com.tallario.online_data.apimodels

import com.google.gson.annotations.SerializedName

data class Records(
    @SerializedName("id")
    var id:String?=null,
    @SerializedName("createdTime")
    var createdTime:String?=null,
    @SerializedName("fields")
    var fields: AdsData?= AdsData(
        null,"none","none",
        "none",1,true)
)
