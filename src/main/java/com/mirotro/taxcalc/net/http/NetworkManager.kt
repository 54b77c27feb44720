/*
 * Builds one shared Gson, OkHttpClient and Retrofit once at startup and hands out Retrofit
 * services built on them. init fills the lateinit fields and sets the initialized flag last.
 * createService and gson() check that flag first, so they must be called only after init.
 */
package com.mirotro.taxcalc.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mirotro.taxcalc.net.api.ApiConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络管理器
 * 统一管理 OkHttp 和 Retrofit 实例，在 Application.onCreate 中调用 init() 进行初始化。
 */
object NetworkManager {

    /**
     * Volatile makes the flag written inside the synchronized init visible to callers of
     * createService on other threads, which do not lock.
     */
    @Volatile
    private var initialized = false

    private lateinit var gson: Gson
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit

    /**
     * 初始化网络层
     * 必须在 Application.onCreate 中调用，线程安全
     *
     * @param context   Application Context
     * @param baseUrl   接口基础地址，通常为 ApiConfig.BASE_URL
     * @param enableLog 是否开启日志拦截器，建议传 BuildConfig.DEBUG
     */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = ApiConfig.BASE_URL,
        enableLog: Boolean = true,
    ) {
        // Repeated calls do nothing, so a second init with a different baseUrl or enableLog is
        // ignored.
        if (initialized) return

        gson = GsonBuilder()
            .setLenient()
            .create()

        // When enableLog is true, the logger is added before CommonHeaderInterceptor, so it runs
        // first in the chain and receives each request before the User-Agent and Authorization
        // headers are set.
        val interceptors: List<Interceptor> = buildList {
            if (enableLog) {
                add(HttpLogger())
            }
            add(CommonHeaderInterceptor())
        }

        okHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .apply {
                    interceptors.forEach { addInterceptor(it) }
                }
                .build()

        retrofit =
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        // The flag is set only after all three lateinit fields are assigned, so a passing check()
        // means none of them is still uninitialized.
        initialized = true
    }

    /**
     * 创建 Retrofit Service，仅依赖 init 的 baseUrl。
     */
    fun <T> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /**
     * reified 内联版 createService，使用方式：
     * `val service = NetworkManager.createService<AuthService>()`
     */
    inline fun <reified T> createService(): T = createService(T::class.java)

    /**
     * 仅用于单元测试重置初始化状态，生产代码不应调用。
     */
    @Synchronized
    fun resetForTest() {
        // Clears only the flag, so the next init rebuilds Gson, OkHttp and Retrofit with the
        // arguments it is given.
        initialized = false
    }

    /**
     * 获取内部 Gson 实例（用于需要共享 Gson 的场景）
     */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
