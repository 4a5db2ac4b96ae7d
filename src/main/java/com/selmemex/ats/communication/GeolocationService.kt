package com.selmemex.ats.communication

import com.selmemex.ats.model.Geolocation

import retrofit2.Response
import retrofit2.http.GET

internal interface GeolocationService {
    /**
     * The device's country and region, as the service sees the request's origin.
     */
    @GET("/")
    suspend fun retrieveGeolocation(): Response<Geolocation>
}
