package com.selmemex.ats.communication

import com.selmemex.ats.model.BloomFilterResponse

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

internal interface BloomFilterService {
    /**
     * The placement's active deals, with the same headers that the filter downloads send.
     */
    @GET("active-deals")
    suspend fun getActiveDeals(
        @Header("sdk-access-key") apiKey: String?,
        @Header("sdkConfigId") configurationId: String
    ): Response<List<BloomFilterResponse>>
}
