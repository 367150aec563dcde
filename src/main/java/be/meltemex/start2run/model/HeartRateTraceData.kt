package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * The heart rate trace of a run session, as uploaded to and read back from the files storage.
 */
data class HeartRateTraceData(
    @SerializedName("heartbeatZones") val heartbeatZones: RunSessionHeartBeatZones?,
    @SerializedName("segments") val segments: List<HeartBeatDataSegment>?,
    @SerializedName("activeTimes") val activeTimes: List<ActiveTime>,
    @SerializedName("data") val data: List<HeartBeatData>
)
