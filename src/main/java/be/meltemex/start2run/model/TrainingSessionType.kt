package be.meltemex.start2run.model

/**
 * Where a run takes place: outdoors with GPS, indoors without tracking, or on a connected
 * treadmill. Passed in intents as a Serializable.
 */
enum class TrainingSessionType {
    OUTDOOR,
    INDOOR,
    TREADMILL
}
