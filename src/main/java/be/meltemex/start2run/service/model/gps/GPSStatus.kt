package be.meltemex.start2run.service.model.gps

/**
 * Signal quality taken from a fix's accuracy. Only the qualities whose fixes can pass the 100 m
 * accuracy check of the tracker are enough to start a training.
 */
enum class GPSStatus(val isEnoughToStartTraining: Boolean) {
    NO_SIGNAL(false),
    FIRST_FIX(false),
    LOW_QUALITY(false),
    MEDIUM_QUALITY(true),
    HIGH_QUALITY(true),
    HIGHEST_QUALITY(true)
}
