package com.quatator.route.base

import com.quatator.route.App
import java.io.File
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object AppClient : BaseRetrofitClient() {

    /**
     * 配置okhttp构建
     * @param builder Builder
     */
    override fun handleBuilder(builder: OkHttpClient.Builder) {
        val cacheFile = File(App.CONTEXT.filesDir, "responses")
        // 30.toLong() is applied first, so the product is computed as a Long: 1024 × 1024 × 30 =
        // 31,457,280 bytes.
        val cache = Cache(cacheFile, 1024 * 1024 * 30.toLong()) //30Mb 缓存的大小
        val addCacheInterceptor = Interceptor { chain ->
            val request: Request = chain.request()
            val response: Response = chain.proceed(request)
            response.newBuilder()
                .removeHeader("Pragma")
                .build()
        }
        builder.addInterceptor(addCacheInterceptor)
        builder.cache(cache)
    }

}
