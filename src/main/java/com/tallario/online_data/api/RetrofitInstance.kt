package com.tallario.online_data.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {
    private val client = OkHttpClient
        .Builder().build()

    /**
     * The client is built on first access and then reused.
     */
    val apiForAirTableData: AllAPI by lazy {
        // The base URL must end in "/" for Retrofit to resolve the relative table path. The
        // "airtable.baseUrl" system property points it elsewhere (the stand-in in stubs/airtable).
        Retrofit.Builder().baseUrl(System.getProperty("airtable.baseUrl", "https://api.airtable.com/v0/YOUR_AIRTABLE_BASE_ID/")).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(AllAPI::class.java)
    }

}
