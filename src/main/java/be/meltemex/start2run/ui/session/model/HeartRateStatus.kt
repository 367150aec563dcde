package be.meltemex.start2run.ui.session.model

/**
 * Where the heart rate is compared with the active segment's zone.
 */
enum class HeartRateStatus {
    NORMAL,
    TOO_HIGH,
    TOO_LOW
}
