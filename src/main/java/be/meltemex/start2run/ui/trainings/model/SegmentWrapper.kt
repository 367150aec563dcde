package be.meltemex.start2run.ui.trainings.model

import be.meltemex.start2run.model.Segment

/**
 * A segment row with the height in pixels of its line indicator.
 */
data class SegmentWrapper(
    val segment: Segment,
    val lineIndicatorHeight: Int,
)
