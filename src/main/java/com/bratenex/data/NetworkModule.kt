/*
 * Builds one shared HTTP stack when the object initializes. An OkHttp client uses the platform
 * trust store, IPv4OnlyDns and a Tls12SocketFactory wrapper, and Retrofit sits on it with a
 * lenient Gson converter to produce apiService. Each request passes the RetryInterceptor first and
 * then the header interceptor, so every attempt carries authHeaders. The properties initialize top
 * to bottom, so okHttpClient and gson must stay declared above retrofit, and retrofit above
 * apiService.
 */
package com.bratenex.data

import com.google.gson.GsonBuilder
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    /**
     * A value in the bratenex.api.url system property replaces the default. Retrofit's baseUrl
     * rejects a URL whose path does not end in '/'.
     */
    private val BASE_URL = System.getProperty("bratenex.api.url") ?: "https://api-host.example/bratenex/"

    /** The headers the interceptor adds to every request; the player sends them with a stream too. */
    val authHeaders: Map<String, String> = mapOf(
        "User-Agent" to "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
        "X-API-Key" to "YOUR_API_KEY"
    )

    // 1. Aşama: AĞ VE DNS AYARLARI
    internal val okHttpClient: OkHttpClient = buildOkHttpClient()

    private fun buildOkHttpClient(): OkHttpClient {
        // Sistemin varsayılan güvenilir sertifikaları kullanılır
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // The cast selects the KeyStore overload of init. A null store makes the factory load the
        // platform's default trusted certificates.
        trustManagerFactory.init(null as KeyStore?)
        // first throws NoSuchElementException if the factory offers no X509TrustManager. The same
        // manager is handed to sslSocketFactory below, so the handshake and OkHttp's certificate
        // checks agree.
        val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager

        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        }

        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .dns(IPv4OnlyDns)
            .sslSocketFactory(Tls12SocketFactory(sslContext.socketFactory), trustManager)
            .addInterceptor(RetryInterceptor(maxRetries = 1))
            .addInterceptor { chain ->
                val originalRequest = chain.request()
                // addHeader appends rather than replaces, so a header that the caller already set
                // with the same name is sent twice.
                val newRequest = originalRequest.newBuilder()
                    .apply { authHeaders.forEach { (name, value) -> addHeader(name, value) } }
                    .build()
                chain.proceed(newRequest)
            }
            .build()
    }

    // 2. Aşama: VERİ DÖNÜŞTÜRÜCÜ (Esnek Gson Modu)
    private val gson = GsonBuilder()
        .setLenient()
        .create()

    // 3. Aşama: RETROFIT KURULUMU
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)

    // Non-SocketTimeoutException IOException'lar da retry edilir (DNS, connection refused vb.)
    // Request body tekrar okunabilir olmalı, null-body request'lerde sorun çıkmaz (GET)
    private class RetryInterceptor(private val maxRetries: Int = 1) : Interceptor {
        // With maxRetries = 1 the loop makes a single proceed call and rethrows its exception, and
        // with 0 it skips proceed and throws the generic IOException. SocketTimeoutException is an
        // IOException, so both catch blocks act the same.
        override fun intercept(chain: Interceptor.Chain): Response {
            var attempt = 0
            var lastException: IOException? = null
            while (attempt < maxRetries) {
                try {
                    return chain.proceed(chain.request())
                } catch (e: SocketTimeoutException) {
                    lastException = e
                    attempt++
                } catch (e: IOException) {
                    lastException = e
                    attempt++
                }
            }
            throw lastException ?: IOException("Bilinmeyen ağ hatası")
        }
    }
}
