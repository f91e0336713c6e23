/*
 * Top-level Airtable reply; records defaults to an empty list when absent.
 */
package com.tallario.online_data.apimodels

import com.google.gson.annotations.SerializedName

data class AirTableResponse(
    @SerializedName("records")
    var records: List<Records> = listOf()
)
