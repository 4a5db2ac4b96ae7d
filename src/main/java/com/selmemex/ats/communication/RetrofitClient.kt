/*
 * Builds one Retrofit instance over an OkHttp client and exposes service proxies created from it,
 * all sharing the same base URL, timeouts and lenient JSON converter.
 */
package com.selmemex.ats.communication

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.selmemex.ats.model.ErrorBody

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

internal class RetrofitClient(baseUrl: String, timeout: Long? = null) {
    /**
     * Unknown JSON keys are skipped, so extra server fields don't fail decoding.
     */
    private val format = Json {
        ignoreUnknownKeys = true
    }

    val geolocationService: GeolocationService
    val configurationService: ConfigurationService
    val envelopeService: EnvelopeService
    val bloomFilterService: BloomFilterService
    private val errorBodyConverter: Converter<ResponseBody, ErrorBody>

    init {
        // A null timeout falls back to 10 seconds for connect, read and write alike; for example,
        // timeout 3 gives 3 seconds for each.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(timeout ?: 10, TimeUnit.SECONDS)
            .readTimeout(timeout ?: 10, TimeUnit.SECONDS)
            .writeTimeout(timeout ?: 10, TimeUnit.SECONDS)
            .build()

        val contentType = "application/json".toMediaType()
        val retrofit = Retrofit.Builder()
            .addConverterFactory(format.asConverterFactory(contentType))
            .baseUrl(baseUrl)
            .client(client)
            .build()

        geolocationService = retrofit.create(GeolocationService::class.java)
        configurationService = retrofit.create(ConfigurationService::class.java)
        envelopeService = retrofit.create(EnvelopeService::class.java)
        bloomFilterService = retrofit.create(BloomFilterService::class.java)
        // Decodes error bodies into ErrorBody with the same JSON settings; the empty array means
        // no extra annotations.
        errorBodyConverter = retrofit.responseBodyConverter(ErrorBody::class.java, emptyArray())
    }
}
