package be.meltemex.start2run.model

/**
 * A time in millis that is written to JSON in the way point date format
 * (ApiWayPointDateTypeAdapter).
 */
data class ApiWayPointDate(val time: Long)
