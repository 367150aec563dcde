package be.meltemex.start2run.ui.history.model

import be.meltemex.start2run.model.HeartRateTraceData

/**
 * The heart rate chart of a session with its average and maximum heart rate.
 */
data class HeartRateStatsListItem(
    val heartRateTraceData: HeartRateTraceData,
    val averageHeartRate: Int?,
    val maxHeartRate: Int?
)
