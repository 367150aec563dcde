package be.meltemex.start2run.ui.settings.model

import be.meltemex.start2run.model.Coach

/**
 * A coach row with whether it is the chosen coach; drives the radio button.
 */
data class CoachListItem(
    val coach: Coach,
    val selected: Boolean,
)
