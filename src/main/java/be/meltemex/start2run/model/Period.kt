package be.meltemex.start2run.model

/**
 * Model for a list of Trainings
 */
class Period {
    /**
     * Null until set, so callers must check it before iterating.
     */
    var trainings: List<Training>? = null
}
