package be.meltemex.start2run.service.model.gps

/**
 * Outcome of checking one GPS fix; apiValue is sent with the raw trace, databaseValue is stored.
 */
enum class LocationStatus(val apiValue: String, val databaseValue: String) {
    VALID("valid", "valid"),
    OLD_DATA("old_data", "old_data"),
    OLDER_THAN_PREVIOUS("older_than_previous", "older_than_previous"),
    NO_ACCURACY("no_accuracy", "no_accuracy"),
    INACCURATE("inaccurate", "inaccurate"),
    TOO_FAR_FROM_PREDICTION("too_far_from_prediction", "too_far_from_prediction"),
    NOT_MOVED_ENOUGH("not_moved_enough", "not_moved_enough")
}
