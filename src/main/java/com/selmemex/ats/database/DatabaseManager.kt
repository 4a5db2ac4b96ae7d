/*
 * Stores and reads identifiers, envelopes, bloom filters and identifier-to-deal links through one
 * database object obtained once at construction. Every method reaches its data access object with
 * safe calls, so when no database is available, writes do nothing and reads return null. Deal
 * lookup for a user runs in two steps: the identifier's row id is found by hash, then the deals
 * linked to that id are read.
 */
package com.selmemex.ats.database

import android.content.Context

import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.EnvelopeData
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal
import com.selmemex.ats.util.logD

internal class DatabaseManager(private val context: Context, useInMemoryDatabase: Boolean) {

    /**
     * Nullable: when this is null, every method below silently skips its work, and methods with
     * results return null instead of failing.
     */
    private var lrAtsManagerDatabase: LRAtsManagerDatabase? = LRAtsManagerDatabase.getVendorDatabase(context, useInMemoryDatabase)

    suspend fun saveIdentifier(identifier: Identifier): Long? {
        // Returns the id that the insert yields, or null when there is no database; the value is
        // logged either way.
        return lrAtsManagerDatabase?.identifierDao()?.insert(identifier).also {
            logD(this, "User added with id: $it")
        }
    }

    // Only the sha256 hash is used for the lookup
    suspend fun getIdentifierId(sha1: String?, sha256: String?): Long? {
        // The sha1 argument is ignored here, and a null sha256 is passed straight to the query.
        return lrAtsManagerDatabase?.identifierDao()?.findIdentifierIdByHash(sha256).also {
            logD(this, "User found with id: $it")
        }
    }

    suspend fun deleteAllIdentifiers() {
        lrAtsManagerDatabase?.identifierDao()?.deleteAll()
    }

    suspend fun saveEnvelope(envelope: EnvelopeData) {
        lrAtsManagerDatabase?.envelopeDao()?.insert(envelope)
    }

    suspend fun updateEnvelope(envelope: EnvelopeData) {
        lrAtsManagerDatabase?.envelopeDao()?.update(envelope)
    }

    suspend fun getEnvelope(): EnvelopeData? {
        return lrAtsManagerDatabase?.envelopeDao()?.findEnvelope()
    }

    suspend fun deleteEnvelope(id: Long) {
        lrAtsManagerDatabase?.envelopeDao()?.deleteEnvelopeForId(id)
    }

    suspend fun deleteAllEnvelopes() {
        lrAtsManagerDatabase?.envelopeDao()?.deleteAll()
    }

    suspend fun saveBloomFilter(bloomFilter: BloomFilterData) {
        lrAtsManagerDatabase?.bloomFilterDao()?.insert(bloomFilter)
    }

    suspend fun updateBloomFilter(id: String, filePath: String) {
        lrAtsManagerDatabase?.bloomFilterDao()?.update(id, filePath)
    }

    suspend fun getAllBloomFilters(): List<BloomFilterData>? {
        return lrAtsManagerDatabase?.bloomFilterDao()?.findAll()
    }

    suspend fun getBloomFilterForDeal(dealID: String): BloomFilterData? {
        return lrAtsManagerDatabase?.bloomFilterDao()?.findBloomFilterForDeal(dealID)
    }

    suspend fun deleteBloomFilterForDeal(id: String) {
        lrAtsManagerDatabase?.bloomFilterDao()?.deleteBloomFilterForDeal(id)
    }

    suspend fun deleteAllBloomFilters() {
        lrAtsManagerDatabase?.bloomFilterDao()?.deleteAll()
    }

    suspend fun saveIdentifierDeal(identifierDeal: IdentifierDeal) {
        lrAtsManagerDatabase?.identifierDealDao()?.insert(identifierDeal).also {
            logD(this, "Inserted identifierDeal: $it")
        }
    }

    /**
     * List overload: inserts all links in one call, logging whatever the insert returns.
     */
    suspend fun saveIdentifierDeal(identifierDeal: List<IdentifierDeal>) {
        lrAtsManagerDatabase?.identifierDealDao()?.insert(identifierDeal).also {
            logD(this, "Inserted identifierDeals: $it")
        }
    }

    /**
     * Each row from the unique-identifier query is reduced to its embedded identifier.
     */
    suspend fun getUniqueIdentifiers(): List<Identifier>? =
        lrAtsManagerDatabase?.identifierDealDao()?.findUniqueIdentifiers()?.map { it.identifier }

    suspend fun getDealIDsForUser(sha256: String?, sha1: String?): List<String>? {
        // The argument order differs from this method's own parameters (sha1 first here). If no
        // identifier matches, id is null and the method returns null, not an empty list.
        val id = getIdentifierId(sha1, sha256)
        val identifierDealsForUser = id?.let {
            lrAtsManagerDatabase?.identifierDealDao()?.findDealsForUser(it)
        }
        // Deals whose dealId is empty are dropped.
        return identifierDealsForUser?.deals?.filter { it.dealId.isNotEmpty() }?.map { it.dealId }
    }

    suspend fun deleteIdentifierDeal(userID: Long, dealID: String) {
        lrAtsManagerDatabase?.identifierDealDao()?.deleteIdentifierDeal(userID, dealID)
    }

    suspend fun deleteAllIdentifierDeals() {
        lrAtsManagerDatabase?.identifierDealDao()?.deleteAll()
    }
}
