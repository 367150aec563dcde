package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.GeoLocation
import com.google.gson.annotations.SerializedName

/**
 * A finished run session. Dates are API dates, the trace fields the storage URLs the traces were
 * uploaded to, meta a JSON object as a string and completed 1 or 0.
 */
data class RunSessionRequest(
    @SerializedName("distance") val distance: Float,
    @SerializedName("effective_time") val time: Long,
    @SerializedName("average_speed") val averageSpeed: Float,
    @SerializedName("calories") val burntCalories: Int,
    @SerializedName("completed") val completed: Int,
    @SerializedName("started_at") val startDate: String?,
    @SerializedName("ended_at") val endDate: String?,
    @SerializedName("trace") val traceUrl: String,
    @SerializedName("raw_trace") val rawTraceUrl: String?,
    @SerializedName("heartbeat_trace") val heartbeatTraceUrl: String?,
    @SerializedName("training_id") val trainingId: Int?,
    @SerializedName("meta") val meta: String,
    @SerializedName("type") val type: String,
    @SerializedName("coach_id") val coach: Int?,
    @SerializedName("location") val location: GeoLocation?,
    @SerializedName("average_heartbeat") val averageHeartBeat: Int?,
    @SerializedName("max_heartbeat") val maxHeartBeat: Int?
)
