/*
 * Keeps one Configuration as JSON in an app-private file and reads it back, doing both on the IO
 * dispatcher. Writing encodes the object and overwrites the file, and reading decodes its first
 * line. Every failure is logged and swallowed, so a read gives null and a write changes nothing.
 * Two helpers delete paths given by the caller.
 */
package com.selmemex.ats.storage

import android.content.Context
import com.selmemex.ats.model.Configuration
import com.selmemex.ats.util.logE
import com.selmemex.ats.util.logI
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A class responsible for the storage of the [Configuration] file.
 *
 * @param context The application context to open the file stream.
 */
internal open class ConfigurationStorage(val context: Context) {

    /**
     * Returns the stored [Configuration] file.
     * If the file is not found ([FileNotFoundException]) because stored configuration file does not
     * exist (e.g., when SDK is started for the first time), or any other exceptions occur, `null` is returned.
     */
    open suspend fun getConfiguration(): Configuration? =
        withContext(Dispatchers.IO) {
            var fis: FileInputStream? = null
            var isr: InputStreamReader? = null
            var br: BufferedReader? = null
            var configuration: Configuration? = null
            try {
                fis = context.openFileInput("ats_on_device_selmemex.json")
                isr = InputStreamReader(fis)
                br = BufferedReader(isr)
                val sb = StringBuilder()
                // Only the first line is read. On an empty file readLine returns null, the `!!`
                // throws, and the generic catch makes the result null.
                var text: String? = br.readLine()
                for (elem in text!!)
                    sb.append(elem)
                // ignoreUnknownKeys lets a stored file with extra fields still decode instead of
                // failing.
                val json = Json { ignoreUnknownKeys = true }
                configuration = json.decodeFromString<Configuration?>((sb.toString()))
            } catch (e: FileNotFoundException) {
                logI(
                    this,
                    "Configuration file not found because SDK is started for the first time."
                )
            } catch (e: IOException) {
                logE(this, "Error reading stored configuration.")
            } catch (e: Exception) {
                logE(this, "Configuration reading failed.")
            }finally {
                fis?.close()
                isr?.close()
                br?.close()
            }
            return@withContext configuration
        }

    /**
     * Stores the provided [Configuration] file.
     */
    suspend fun storeConfiguration(configuration: Configuration?) {
        withContext(Dispatchers.IO) {
            var fos: FileOutputStream? = null
            try {
                // A null configuration encodes as the JSON literal null, which getConfiguration
                // then decodes back to null.
                val jsonString = Json.encodeToString(configuration)
                val jsonBytes = jsonString.toByteArray()

                // MODE_PRIVATE replaces any existing file contents rather than appending.
                fos = context.openFileOutput("ats_on_device_selmemex.json", Context.MODE_PRIVATE)
                fos.write(jsonBytes)
                logI(this, "Configuration stored successfully.")
            } catch (e: Exception) {
                logE(this, "Configuration saving failed.")
            } finally {
                fos?.close()
            }
        }
    }

    /**
     * A null path does nothing. The Boolean result of delete is discarded, so a failed delete goes
     * unreported.
     */
    fun deleteFile(filePath: String?) {
        filePath?.let { path ->
            File(path).delete()
        }
    }
    fun deleteFolder(folderPath: String?) {
        // deleteRecursively removes the folder and everything under it.
        folderPath?.let { path ->
            File(path).deleteRecursively()
        }
    }
}
