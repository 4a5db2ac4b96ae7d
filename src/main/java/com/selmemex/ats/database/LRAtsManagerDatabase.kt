/*
 * Room database holding envelopes, bloom filter records, identifiers and identifier-deal links,
 * handed out as one process-wide instance through the companion; the DAOs are obtained from that
 * instance.
 */
package com.selmemex.ats.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.selmemex.ats.database.dao.BloomFilterDao
import com.selmemex.ats.database.dao.EnvelopeDao
import com.selmemex.ats.database.dao.IdentifierDao
import com.selmemex.ats.database.dao.IdentifierDealDao
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.EnvelopeData
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal

/**
 * Raising version with a schema change drops and rebuilds every table, because migration falls
 * back to destructive mode.
 */
@Database(
    entities = [
        EnvelopeData::class,
        BloomFilterData::class,
        Identifier::class,
        IdentifierDeal::class,
    ],
    version = 7,
)
internal abstract class LRAtsManagerDatabase : RoomDatabase() {
    abstract fun identifierDao(): IdentifierDao

    abstract fun envelopeDao(): EnvelopeDao

    abstract fun bloomFilterDao(): BloomFilterDao

    abstract fun identifierDealDao(): IdentifierDealDao

    companion object {
        /**
         * Holds the first database built; later calls return it whatever useInMemoryDatabase they
         * pass.
         */
        private var instance: LRAtsManagerDatabase? = null

        fun getVendorDatabase(
            context: Context,
            useInMemoryDatabase: Boolean
        ): LRAtsManagerDatabase {
            // The flag only counts on the first call: in-memory data ends with the process while
            // the file database persists, and either builder allows main-thread queries.
            return instance ?: (if (useInMemoryDatabase) {
                Room.inMemoryDatabaseBuilder(
                    context,
                    LRAtsManagerDatabase::class.java
                )
            } else {
                Room.databaseBuilder(
                    context,
                    LRAtsManagerDatabase::class.java,
                    "LRATsManager.db"
                )
            }).fallbackToDestructiveMigration().allowMainThreadQueries().build().also {
                instance = it
            }
        }
    }
}
