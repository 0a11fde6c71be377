/*
 * Room table row that pairs an integer primary key with an app name.
 */
package com.quatator.route.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AllSupportGames(
    @PrimaryKey val id: Int,
    @ColumnInfo val app_name: String
)
