/*
 * Room type converters store IntensityLevel, LimitType and LocationStatus as their databaseValue
 * strings and read them back by matching that string. Stored strings that match nothing fall back
 * to JOGGING, NONE and VALID respectively, so changing a databaseValue makes existing rows read as
 * the fallback.
 */
package be.meltemex.start2run.database

import androidx.room.TypeConverter
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.service.model.gps.LocationStatus

class Converters {
    @TypeConverter
    fun intensityLevelToString(intensityLevel: IntensityLevel): String = intensityLevel.databaseValue

    @TypeConverter
    fun stringToIntensityLevel(intensityLevelString: String): IntensityLevel =
        IntensityLevel.values().find { it.databaseValue == intensityLevelString }
            ?: IntensityLevel.JOGGING

    @TypeConverter
    fun limitTypeToString(limitType: LimitType): String = limitType.databaseValue

    @TypeConverter
    fun stringToLimitType(limitTypeString: String): LimitType =
        LimitType.values().find { it.databaseValue == limitTypeString } ?: LimitType.NONE

    @TypeConverter
    fun locationStatusToString(locationStatus: LocationStatus): String = locationStatus.databaseValue

    /**
     * Only this reader accepts a null column. Since databaseValue is a non-null String, null never
     * matches and gives VALID.
     */
    @TypeConverter
    fun stringToLocationStatus(value: String?): LocationStatus = LocationStatus.values().find { it.databaseValue == value }
        ?: LocationStatus.VALID
}
