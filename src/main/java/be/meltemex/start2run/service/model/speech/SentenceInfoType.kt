/*
 * Lists the kinds of runtime information a sentence part can speak, matched by name from the
 * sentence JSON.
 */
package be.meltemex.start2run.service.model.speech

enum class SentenceInfoType {
    NONE,
    DISTANCE_DONE,
    DISTANCE_TOGO,
    CURRENT_SPEED,
    AVERAGE_SPEED,
    SPEED_LAST_TEN_METERS,
    TIME_DONE,
    TIME_TOGO,
    BLOCK_TIME_TOGO,
    BLOCK_TIME_DONE,
    FIRST_NAME,
    KCAL_BURNED,
    CURRENT_SEGMENT_TIME_TOGO,
    CURRENT_SEGMENT_TYPE,
    CURRENT_SEGMENT_MIN_HEART,
    CURRENT_SEGMENT_MAX_HEART,
    NEXT_SEGMENT_TIME,
    NEXT_SEGMENT_TYPE,
    NEXT_SEGMENT_MIN_HEART,
    NEXT_SEGMENT_MAX_HEART,
    RANDOM_TIP,
    INTRODUCTION;

    companion object {
        /**
         * Case-insensitive linear search; returning null lets callers drop parts with unknown
         * names instead of failing.
         */
        fun findByName(name: String): SentenceInfoType? {
            for (value in values()) {
                if (value.name.equals(name, ignoreCase = true)) {
                    return value
                }
            }
            return null
        }
    }
}
