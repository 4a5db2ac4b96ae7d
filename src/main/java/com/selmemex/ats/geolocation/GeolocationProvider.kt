/*
 * Fetches the geolocation through the Retrofit client's geolocation service and caches each
 * successful result in an open, overridable property. Exceptions other than cancellation are
 * logged, non-success responses are dropped, and both yield null.
 */
package com.selmemex.ats.geolocation

import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logW
import java.util.concurrent.CancellationException

internal open class GeolocationProvider(private val retrofitClient: RetrofitClient) {

    open var lastKnownGeoLocation: Geolocation? = null

    /**
     * Fetches geolocation and remembers it as the last known one on success.
     *
     * @return [Geolocation] or null
     */
    open suspend fun getGeolocation(): Geolocation? {
        try {
            val response = retrofitClient
                .geolocationService
                .retrieveGeolocation()
            if (response.isSuccessful) {
                logD(this, "Response code: ${response.code()}")
                // Set only on success, so a failed call keeps the earlier value.
                lastKnownGeoLocation = response.body()
                return response.body()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            logW(this, "Failed to retrieve geolocation. $exception")
        }

        return null
    }
}
