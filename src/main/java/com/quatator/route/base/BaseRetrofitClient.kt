package com.quatator.route.base

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit [ApiService] on [ApiService.BASE_URL]; subclasses add to the OkHttp client.
 */
abstract class BaseRetrofitClient {

    val service: ApiService by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
        handleBuilder(builder)
        Retrofit.Builder()
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .baseUrl(ApiService.BASE_URL)
            .build()
            .create(ApiService::class.java)
    }

    protected abstract fun handleBuilder(builder: OkHttpClient.Builder)

    companion object {
        private const val TIME_OUT = 15L
    }
}
