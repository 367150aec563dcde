package be.meltemex.start2run.ui.settings.model

/**
 * The title and description above one group of coaches.
 */
data class CoachHeaderListItem(
    val title: String,
    val description: String,
)
