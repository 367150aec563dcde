package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.HeartRateTraceData

/**
 * Lets a missing heart rate trace travel through Rx, which allows no null values.
 */
data class HeartRateTraceWrapper(val heartRateTraceData: HeartRateTraceData?)
