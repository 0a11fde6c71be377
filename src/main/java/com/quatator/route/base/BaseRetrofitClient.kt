/*
 * Creates one Retrofit ApiService per client instance, on first use, from an OkHttp client with
 * 15-second timeouts and two shared interceptors. Subclasses customise the OkHttp builder through
 * handleBuilder before it is built. Session headers are added first, then the host rewrite.
 */
package com.quatator.route.base

import com.google.gson.GsonBuilder
import com.quatator.route.util.UserInfo
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit [ApiService] on [ApiService.BASE_URL]; subclasses add to the OkHttp client.
 */
abstract class BaseRetrofitClient {

    /**
     * The lazy delegate builds the client and the service on the first read of service and then
     * reuses them, so handleBuilder runs once, at that read, and not in the constructor.
     */
    val service: ApiService by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .addInterceptor(sessionInterceptor)
            .addInterceptor(stubHostInterceptor)
        // Runs after the shared interceptors are added. Interceptors a subclass adds therefore see
        // requests after the session headers and the host rewrite.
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

        /** Signed in, each request that does not set them carries the user's `token` and `user_id` headers. */
        val sessionInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder()
            if (UserInfo.isLogin) {
                // Headers already set on the request are kept, and only absent ones are filled
                // from UserInfo. Requests made while logged out pass unchanged.
                if (chain.request().header("token") == null) request.header("token", UserInfo.token)
                if (chain.request().header("user_id") == null) request.header("user_id", UserInfo.userId)
            }
            chain.proceed(request.build())
        }

        /**
         * With the setting -Droute.stub.host=HOST:PORT, requests for the app's hosts (*.example) go
         * to that address over plain HTTP (the local stand-ins); without it they go where the code says.
         */
        val stubHostInterceptor = Interceptor { chain ->
            val request = chain.request()
            val stub = System.getProperty("route.stub.host")
            if (stub.isNullOrEmpty() || !request.url.host.endsWith(".example")) chain.proceed(request)
            else chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http")
                .host(stub.substringBeforeLast(':')).port(stub.substringAfterLast(':').toInt()).build()).build())
        }
    }
}
