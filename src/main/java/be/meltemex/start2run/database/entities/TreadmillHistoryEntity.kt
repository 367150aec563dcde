/*
 * Room table with one row per treadmill device address, holding the time that device was last
 * connected as a Long.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "treadmill_history")
data class TreadmillHistoryEntity(
    @PrimaryKey @ColumnInfo(name = "device_address") val deviceAddress: String,
    @ColumnInfo(name = "last_connection_time") val lastConnectionTime: Long
)
