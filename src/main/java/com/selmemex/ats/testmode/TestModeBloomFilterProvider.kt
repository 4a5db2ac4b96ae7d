/*
 * Supplies bloom filters in test mode from one bundled asset instead of the network.
 * downloadBloomFilters copies that asset into the network provider's fileDir. Every other method
 * depends on whether the copied file exists: sync and deal-ID status report FULL once it does, new
 * filters are reported only while it is missing, and getAllBloomFilters describes it as the single
 * deal 11111.
 */
package com.selmemex.ats.testmode

import com.selmemex.ats.bloomfilters.BloomFilterCache
import com.selmemex.ats.bloomfilters.BloomFilterNetworkProvider
import com.selmemex.ats.bloomfilters.BloomFilterProvider
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.storage.ConfigurationStorage
import com.selmemex.ats.util.copyTo
import com.selmemex.ats.util.logD
import java.io.File
import java.io.InputStream

internal class TestModeBloomFilterProvider(
    bloomFilterNetworkProvider: BloomFilterNetworkProvider?,
    bloomFilterCache: BloomFilterCache?,
    configurationStorage: ConfigurationStorage?
) : BloomFilterProvider(bloomFilterNetworkProvider, bloomFilterCache, configurationStorage) {

  /**
   * Uses the same directory and file name as downloadBloomFilters and getAllBloomFilters; renaming
   * the file in only one place would keep the status methods at PARTIAL.
   */
  private fun isBloomFilterFileDownloaded(): Boolean {
    return File(
        bloomFilterNetworkProvider?.fileDir?.path + File.separator + "1000-hashed-binary.filter"
    ).exists()
  }

  override suspend fun downloadBloomFilters() {
    // copy the bundled test filter from the assets into the filter directory
    var assetStream: InputStream? = null
    try {
      // A missing asset throws here and is caught below, where it is only logged; the file then
      // stays absent, so the status methods keep reporting PARTIAL.
      assetStream = configurationStorage?.context?.assets?.open("1000-hashed-binary.filter")
      val filterFile = File(bloomFilterNetworkProvider?.fileDir, "1000-hashed-binary.filter")
      // Comparing with false skips mkdir when the provider or its directory is null; mkdir creates
      // only the last directory level, not missing parents.
      if (bloomFilterNetworkProvider?.fileDir?.exists() == false) {
        bloomFilterNetworkProvider.fileDir.mkdir()
      }

      filterFile.copyTo(assetStream)
    } catch (ex: Exception) {
      logD(this, "Error while reading file in test mode: ${ex.message}")
    } finally {
      // Closes the asset stream whether the copy succeeded or failed.
      assetStream?.close()
    }
  }

  override suspend fun getBloomFilterSyncStatus(isOffline: Boolean): BloomFilterSyncStatus {
    return if (isBloomFilterFileDownloaded()) {
      BloomFilterSyncStatus.FULL
    } else {
      BloomFilterSyncStatus.PARTIAL
    }
  }

  /**
   * Ignores activeDeals: returns true until the test file exists, and false from then on.
   */
  override suspend fun areNewBloomFiltersAvailable(activeDeals: List<BloomFilterResponse?>?): Boolean {
    return !isBloomFilterFileDownloaded()
  }

  override suspend fun getDealIDStatus(isOffline: Boolean): DealIDStatus {
    return if (isBloomFilterFileDownloaded()) {
      DealIDStatus.FULL
    } else {
      DealIDStatus.PARTIAL
    }
  }

  override suspend fun getAllBloomFilters(): List<BloomFilterData> {
    val testDealPath =
        File(bloomFilterNetworkProvider?.fileDir?.path + File.separator + "1000-hashed-binary.filter")

    if (!testDealPath.exists()) {
      // If the filter wasn't correctly downloaded, return an empty list of filters.
      return emptyList()
    }

    // A single fixed deal. Its dealId must match getActiveDealIds, and filePath points at the
    // copied file.
    return listOf(
        BloomFilterData(
            dealId = "11111",
            filePath = testDealPath.path,
            status = "active",
            creator = "SelmeMex",
            accuracy = 0.95,
            inputSize = 1000,
            dealName = "1000-hashed-binary.filter",
            version = 1
        )
    )
  }

  /**
   * Returns this id whether or not the filter file has been copied yet.
   */
  override suspend fun getActiveDealIds(): List<String> {
    return arrayListOf("11111")
  }
}
