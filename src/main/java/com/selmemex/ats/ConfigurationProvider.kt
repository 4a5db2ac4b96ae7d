/*
 * Keeps the app's configuration in memory and refreshes it from the server only when a header
 * check reports a newer Last-Modified date than the one saved in shared preferences.
 * fetchConfiguration is the entry point: it runs that check, then either downloads and branches on
 * the HTTP status, or keeps or reloads the stored copy. A successful download updates the field,
 * the configuration storage and the saved date together, while error paths reload the last stored
 * configuration. The Boolean result is false only for 403 and 404 responses.
 */
package com.selmemex.ats

import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.model.Configuration
import com.selmemex.ats.persistance.SharedPreferencesStorage
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.DateTimeHandler
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logI
import com.selmemex.ats.util.logW

import java.util.Calendar

import retrofit2.Response

internal open class ConfigurationProvider(
    private val retrofitClient: RetrofitClient,
    private val configurationStorage: ConfigurationStorage?,
    private val sharedPrefs: SharedPreferencesStorage?
) {

    /**
     * Shared by every path below. It can remain or become null when storage is absent or holds
     * nothing.
     */
    var configuration: Configuration? = null

    // Compare the server's Last-Modified date with the stored one to decide whether a new configuration should be downloaded.
    open suspend fun isNewConfigurationAvailable(): Boolean {
        logD(this, "Checking if new configuration should be downloaded.")

        return try {
            // Check with headers only if configuration was modified.
            val headResponse = retrofitClient.configurationService.checkConfiguration("2.4.0")

            DateTimeHandler.isDateNewer(
                sharedPrefs?.getConfigurationDateModified(),
                headResponse.headers().get("Last-Modified")
            )
        } catch (ex: Exception) {
            logW(this, "Error while parsing configuration last modified date. " + ex.message)
            // Any failure, such as a network error or an unparsable date, counts as "newer", so
            // the caller attempts a full download instead of skipping it.
            true
        }
    }

    private suspend fun responseOk(configurationResponse: Response<Configuration>) : Boolean {
        // Store the fetched configuration and its modification date.
        configuration = configurationResponse.body()
        configurationStorage?.storeConfiguration(configuration)

        sharedPrefs?.let { sharedPrefsRef ->
            // Use device time as configuration time when the Last-Modified header is missing.
            val lastModifiedDate: String = configurationResponse.headers().get("Last-Modified")
                ?: DateTimeHandler.calendarToDate(Calendar.getInstance())

            sharedPrefsRef.saveConfigurationDateModified(lastModifiedDate)
        }

        // The body may be null; it is still stored and reported as success.
        return true
    }

    private suspend fun responseForbidden() : Boolean {
        logW(this, "Response code 403: Configuration authorization error.")
        // Use last configuration
        handleInvalidConfiguration()

        return false
    }

    private suspend fun responseNotFound() : Boolean {
        logW(this, "Response code 404: Configuration not found.")

        handleInvalidConfiguration()
        return false
    }

    private suspend fun handleFetchingFailure() : Boolean {
        handleInvalidConfiguration()
        // Unlike 403 and 404, other failures report true, so callers cannot tell them apart from a
        // successful download.
        return true
    }

    private suspend fun handleInvalidConfiguration(): Configuration? {
        logD(
            this,
            "Fetching configuration failed with error response, use last good configuration."
        )

        // With no storage this sets the field to null, dropping any configuration already held in
        // memory.
        configuration = configurationStorage?.getConfiguration()
        configurationStorage?.storeConfiguration(configuration)

        return configuration
    }

    suspend fun fetchConfiguration(): Boolean {
        if (isNewConfigurationAvailable()) {
            return downloadNewConfiguration()

        } else {
            logD(this, "Configuration is up to date, no need to fetch it.")

            // Always true, because the run block ends in true: a missing configuration is read
            // from storage whether or not storage has one.
            return configuration != null || run {
                // The local configuration is missing, so load it from storage.
                configuration = configurationStorage?.getConfiguration()
                true
            }
        }
    }

    /**
     * Fetch a new configuration and handle the response code.
     */
    suspend fun downloadNewConfiguration(): Boolean {
        logI(this, "Fetching configuration...")

        return try {

            val configurationResponse =
                retrofitClient.configurationService.retrieveConfiguration("2.4.0")
            logD(this, "Configuration fetched: " + configurationResponse)

            // For example, 200 stores the new body, and 500 falls to else, reloading the stored
            // copy and returning true.
            when (configurationResponse.code()) {
                Constants.ResponseCode.FORBIDDEN.value -> responseForbidden()
                Constants.ResponseCode.NOT_FOUND.value -> responseNotFound()
                Constants.ResponseCode.OK.value -> responseOk(configurationResponse)
                else -> handleFetchingFailure()
            }

        } catch (e: Exception) {
            logW(this, "Fetching configuration error. " + e)

            // This also catches exceptions from the storage calls inside responseOk.
            handleFetchingFailure()
        }
    }
}
