/*
 * Loads the test-mode configuration from a JSON asset bundled with the app rather than from stored
 * data. The file is read and decoded on the IO dispatcher, and any failure is logged and turns
 * into a null result.
 */
package com.selmemex.ats.testmode

import android.content.Context
import com.selmemex.ats.model.Configuration
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.ats.util.logE
import com.selmemex.ats.util.logI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException

internal class TestModeConfigurationStorage(context: Context) : ConfigurationStorage(context) {

  override suspend fun getConfiguration(): Configuration? {
    var storedConfiguration: Configuration? = null
    // The decoded value is assigned to the outer variable from inside this block, so the method
    // returns null when any step throws.
    withContext(Dispatchers.IO) {
      var reader: BufferedReader? = null
      try {
        reader = context.assets
            .open("ats_on_device_selmemex.json")
            .bufferedReader()
        val configurationString = reader.use { it.readText() }

        // ignoreUnknownKeys lets the asset carry fields that Configuration does not declare
        // without failing the decode.
        storedConfiguration = Json {
          ignoreUnknownKeys = true
        }.decodeFromString<Configuration?>(configurationString)
      } catch (exception: FileNotFoundException) {
        logI(this, "File reading failed because there's no stored file.")
      } catch (exception: IOException) {
        logE(this, "Error reading stored file.")
      } catch (exception: Exception) {
        logE(this, "File reading failed.")
      } finally {
        reader?.close()
      }
    }
    return storedConfiguration
  }
}
