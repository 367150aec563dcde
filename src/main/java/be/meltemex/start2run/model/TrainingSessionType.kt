package be.meltemex.start2run.model

enum class TrainingSessionType {
    OUTDOOR,
    INDOOR,
    TREADMILL
}
