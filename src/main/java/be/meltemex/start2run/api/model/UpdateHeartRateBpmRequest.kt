package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.HeartbeatZones

/**
 * Written by HeartRateRequestTypeAdapter, which sends null values too, so a null clears the
 * stored value.
 */
data class UpdateHeartRateBpmRequest(
    val minBpm: Int?,
    val maxBpm: Int?,
    val zones: HeartbeatZones?
)
