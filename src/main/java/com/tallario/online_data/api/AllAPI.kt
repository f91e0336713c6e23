/*
 * Suspend Retrofit call fetching a table by name into an AirTableResponse; callers pass the
 * complete Authorization header value.
 */
package com.tallario.online_data.api

import com.tallario.online_data.apimodels.AirTableResponse
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface AllAPI {

    @GET("{tableName}")
    suspend fun getAdsDataFromAirTable(
        @Path("tableName") tableName: String,
        @Header("Authorization") authorization: String
    ): AirTableResponse

}
