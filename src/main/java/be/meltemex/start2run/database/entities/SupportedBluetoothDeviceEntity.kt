/*
 * Room table of Bluetooth device ids; the id is the primary key, so there is one row per id.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "supported_bluetooth_devices")
data class SupportedBluetoothDeviceEntity(
    @PrimaryKey @ColumnInfo(name = "device_id") val deviceId: Long
)
