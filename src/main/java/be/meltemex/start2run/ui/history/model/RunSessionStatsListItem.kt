/*
 * Pairs a run session with whether its heart rate stats should be shown.
 */
package be.meltemex.start2run.ui.history.model

import be.meltemex.start2run.model.RunSession

data class RunSessionStatsListItem(
    val runSession: RunSession,
    val showHeartRateStats: Boolean
)
