/*
 * Keeps one lazily built Room database for the AllSupportGames table, and registers
 * ServerConverters for list columns.
 */
package com.quatator.route.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [AllSupportGames::class], version = 1)
@TypeConverters(ServerConverters::class)
abstract class AppDataBase : RoomDatabase() {

    companion object {
        @Volatile
        private var INSTANCE: AppDataBase? = null

        /**
         * The volatile field lets later calls skip the lock. The second null check inside
         * synchronized stops two racing threads from each building an instance.
         */
        fun getInstance(context: Context): AppDataBase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
        }

        /**
         * Uses the application context so the singleton holds no shorter-lived context. On a
         * version change, tables are dropped rather than migrated, so stored rows are lost.
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext, AppDataBase::class.java, DB_NAME)
                .allowMainThreadQueries().fallbackToDestructiveMigration().build()

        private const val DB_NAME = "route.db"
    }
}
