package com.brisato.retrofit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The API server's address. By default the stand-in in stubs/ on this machine; setting it
     * builds a new client for the new address.
     */
    var baseUrl: String = "http://localhost:8080/"
        set(value) {
            field = value
            service = create(value)
        }

    var service: ApiService = create(baseUrl)
        private set

    private fun create(url: String): ApiService = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
