package be.meltemex.start2run.model

/**
 * The state of a training session, from waiting for GPS to stopped.
 */
enum class TrainingState {
    NO_GPS,
    PREPARE,
    READY,
    COUNTDOWN,
    STARTING,
    STARTED,
    PAUSED,
    UPDATING_DISTANCE,
    UPDATING_DISTANCE_WHILE_PAUSED,
    STOPPED
}
