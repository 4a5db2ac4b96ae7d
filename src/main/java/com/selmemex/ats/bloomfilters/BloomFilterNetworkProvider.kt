/*
 * Fetches the list of active bloom filters from a Retrofit service and downloads single filter
 * files through the Android DownloadManager. getActiveBloomFiltersData stores the body of a
 * successful fetch in activeBloomFilters and returns it. downloadFile enqueues a hidden download
 * request that carries the API key and configuration id as headers. It then polls the
 * DownloadManager by download id until it reaches an end state, and reports the outcome through
 * the callback. On success, copyFile copies the downloaded content into fileDir, named after the
 * URL's last path segment, and removes the DownloadManager's copy.
 */
package com.selmemex.ats.bloomfilters

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.LRAtsManagerHelper
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.util.copyTo
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logW
import kotlinx.coroutines.delay
import retrofit2.Response
import java.io.File

internal class BloomFilterNetworkProvider(
    private val configurationProvider: ConfigurationProvider?,
    private val lrAtsConfiguration: LRAtsConfiguration?,
    private val retrofitClient: RetrofitClient?,
    private val downloadManager: DownloadManager?,
    private val lrContentResolver: ContentResolver?,
    val fileDir: File?
) {

    /**
     * Set only by a successful fetch. A failed fetch returns null but keeps the previous value.
     */
    var activeBloomFilters: List<BloomFilterResponse>? = null
        private set

    @SuppressLint("Range")
    private fun copyFile(c: Cursor, fileName: String) {
        // Copies only when the first row reports STATUS_SUCCESSFUL. downloadFile calls this from
        // its success branch with that cursor.
        if (c.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            val downloadUri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
            // mkdir creates only the last directory level. It is needed so that File(fileDir,
            // fileName) has an existing parent before the copy.
            fileDir?.let {
                if (!it.exists()) {
                    it.mkdir()
                }
            }
            val storedFile = File(fileDir, fileName)
            val inputStream = lrContentResolver?.openInputStream(downloadUri)
            storedFile.copyTo(inputStream)
            // Deletes the DownloadManager's copy through the content resolver after copying, so
            // the downloaded file is kept only under fileDir.
            deleteFile(downloadUri)
        }
    }

    private fun deleteFile(file: Uri) {
        // Delete failures are logged and not rethrown, so copyFile returns normally and the
        // success callback still runs.
        try {
            val deletedRows = lrContentResolver?.delete(file, null, null)
            logD(this, "Rows deleted: $deletedRows, $file")
        } catch (exception: Exception) {
            logW(this, "BF file delete failed. ${exception.message}")
        }
    }

    suspend fun getActiveBloomFiltersData(): List<BloomFilterResponse>? {
        logD(this, "Active deals fetching started...")
        val response: Response<List<BloomFilterResponse>>?
        try {
            response =
                retrofitClient?.bloomFilterService?.getActiveDeals(
                    lrAtsConfiguration?.apiKey,
                    lrAtsConfiguration?.configurationId ?: ""
                )
        } catch (exception: Exception) {
            logW(this, "Error while fetching active bloom filters. ${exception.message}")
            return null
        }
        try {
            // A null response, from a missing client or service, falls into the else branch and
            // yields null, like a non-2xx status.
            return if (response?.isSuccessful == true) {
                activeBloomFilters = response.body()
                logD(this, "Active deals fetched: $activeBloomFilters")
                return activeBloomFilters
            } else {
                logW(this, "Error while fetching active bloom filters. ${response?.message()}")
                null
            }
        } catch (exception: Exception) {
            logW(this, "Error while fetching active bloom filters. ${exception.message}")
            return null
        }
    }

    @SuppressLint("Range")
    suspend fun downloadFile(url: String, callback: BloomFilterFileDownloadCallback) {
        logD(this, "Download started for: $url")
        val configuration = configurationProvider?.configuration?.syncConfiguration
        // Takes the text after the last slash, so "filters/v2/abc.bin" gives "abc.bin". A URL with
        // no slash gives lastIndexOf -1 plus 1, which is 0, so the whole string is kept.
        val fileName = url.substring(url.lastIndexOf('/') + 1)
        logD(this, "App in foreground: ${LRAtsManagerHelper.appInForeground}")
        var cursor: Cursor?
        val request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setTitle(fileName)
            .setDescription("Downloading")
            .setAllowedOverMetered(configuration?.useMobileNetwork == true)
            .setAllowedOverRoaming(true)
            .addRequestHeader("sdk-access-key", lrAtsConfiguration?.apiKey)
            .addRequestHeader("sdkConfigId", lrAtsConfiguration?.configurationId)
        // setRequiresDeviceIdle and setRequiresCharging exist only from API 24 (N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(configuration?.isBackgroundSyncEnabled == true)
                .setRequiresCharging(false)
        }

        // Falls back to -1 when there is no DownloadManager.
        val id = downloadManager?.enqueue(request) ?: -1L
        var downloadProgress = 0
        var finishDownload = false
        // A second paused or pending wait ends the polling and reports the download as failed.
        var waitedOnce = false
        while (!finishDownload) {
            // Each poll runs a fresh query filtered by the single enqueued id. The cursor is
            // closed in finally before the next poll.
            cursor = downloadManager?.query(DownloadManager.Query().setFilterById(id))
            try {
                if (cursor?.moveToFirst() == true) {
                    when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_PAUSED -> {
                            logD(this, "Download paused")
                            delay(500)
                            // waitedOnce is shared by the paused and pending branches, and a
                            // RUNNING poll never resets it. So pending once, then running, then
                            // paused later still ends the download as failed.
                            if (waitedOnce) {
                                finishDownload = true
                                callback.onDownloadFinished(false, null)
                            }
                            waitedOnce = true
                        }

                        DownloadManager.STATUS_PENDING -> {
                            logD(this, "Download pending")
                            delay(500)
                            if (waitedOnce) {
                                finishDownload = true
                                callback.onDownloadFinished(false, null)
                            }
                            waitedOnce = true
                        }

                        DownloadManager.STATUS_RUNNING -> {
                            val totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            // The total size stays unknown, not positive, until the server reports
                            // a length. The check also prevents dividing by zero.
                            if (totalSize > 0) {
                                // Multiplying by 100 before dividing keeps integer precision. For
                                // example, 512 of 2048 bytes gives 51200 / 2048 = 25. Progress is
                                // logged only when the percentage rises.
                                val progress = (cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100L / totalSize).toInt()
                                val progressIncreased = downloadProgress < progress
                                downloadProgress = progress
                                if (progressIncreased) {
                                    logD(this, "Downloaded: $downloadProgress%")
                                    logD(this, "File size: $totalSize B")
                                }
                            }
                        }

                        DownloadManager.STATUS_FAILED -> {
                            finishDownload = true
                            logD(this, "Download failed.")
                            callback.onDownloadFinished(false, null)
                        }

                        DownloadManager.STATUS_SUCCESSFUL -> {
                            finishDownload = true
                            logD(this, "Download finished for: $url")
                            // The copy runs before the callback, so the reported path points to
                            // the file in fileDir.
                            copyFile(cursor, fileName)
                            callback.onDownloadFinished(true, File(fileDir, fileName).path)
                        }
                    }
                }
            } catch (exception: Exception) {
                logW(this, "Bloom filter download failed. ${exception.message}")
                callback.onDownloadFinished(false, null)
                finishDownload = true
            } finally {
                cursor?.close()
            }
        }
    }
}
