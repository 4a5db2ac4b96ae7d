/*
 * Reports a fixed geolocation in test mode without calling retrofitClient.
 */
package com.selmemex.ats.testmode

import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.geolocation.GeolocationProvider
import com.selmemex.ats.model.Geolocation

internal class TestModeGeolocationProvider(retrofitClient: RetrofitClient) :
    GeolocationProvider(retrofitClient) {

  /**
   * Starts as Geolocation("US", ""); because it is a var, getGeolocation returns whatever value it
   * was last set to.
   */
  override var lastKnownGeoLocation: Geolocation? = Geolocation("US", "")

  override suspend fun getGeolocation(): Geolocation? {
    return lastKnownGeoLocation
  }
}
