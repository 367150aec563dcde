/*
 * Supported Bluetooth devices: calling deleteAll before insert replaces the stored list, and
 * getDevices emits the table again after each change.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import be.meltemex.start2run.database.entities.SupportedBluetoothDeviceEntity
import io.reactivex.Completable
import io.reactivex.Flowable

@Dao
interface SupportedBluetoothDeviceDao {

    @Query("select * from supported_bluetooth_devices")
    fun getDevices(): Flowable<List<SupportedBluetoothDeviceEntity>>

    @Query("delete from supported_bluetooth_devices")
    fun deleteAll(): Completable

    @Insert
    fun insert(devices: List<SupportedBluetoothDeviceEntity>): Completable
}
