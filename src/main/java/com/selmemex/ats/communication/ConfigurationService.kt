/*
 * Retrofit suspend calls on a single configuration JSON path, each sending the SDK version header;
 * RetrofitClient builds the implementation.
 */
package com.selmemex.ats.communication

import com.selmemex.ats.model.Configuration

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header

internal interface ConfigurationService {
    @GET("ats_on_device_selmemex.json")
    suspend fun retrieveConfiguration(
        @Header("lr-ats-sdk-version") sdkVersionCode: String?
    ): Response<Configuration>

    /**
     * HEAD returns only status and headers, so the body type is Void.
     */
    @HEAD("ats_on_device_selmemex.json")
    suspend fun checkConfiguration(
        @Header("lr-ats-sdk-version") sdkVersionCode: String?
    ): Response<Void?>
}
