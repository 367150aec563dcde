package be.meltemex.start2run.ui.trainings.model

/**
 * The names shown in the scheme and training selection row. A null schemeName means no scheme is
 * chosen.
 */
data class TrainingDetailSelectionListItem(
    val trainingName: String?,
    val schemeName: String?,
)
