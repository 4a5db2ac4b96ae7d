/*
 * A ConfigurationProvider for test mode that passes its Retrofit client, configuration storage and
 * optional preferences straight to the base class. It changes only the freshness check, so every
 * other step runs as ConfigurationProvider's does.
 */
package com.selmemex.ats.testmode

import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.persistance.SharedPreferencesStorage
import com.selmemex.ats.storage.ConfigurationStorage

internal class TestModeConfigurationProvider(
    retrofitClient: RetrofitClient,
    configurationStorage: ConfigurationStorage,
    sharedPrefs: SharedPreferencesStorage?
) : ConfigurationProvider(retrofitClient, configurationStorage, sharedPrefs) {

  /**
   * Never downloads: fetchConfiguration then loads the bundled configuration from
   * TestModeConfigurationStorage.
   */
  override suspend fun isNewConfigurationAvailable(): Boolean = false
}
