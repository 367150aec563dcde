/*
 * Holds lifetime totals that Gson reads from the statistics object of the user JSON, keyed by
 * snake_case names.
 */
package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

data class UserStatistics(
    @SerializedName("total_distance") val totalDistance: Float,
    @SerializedName("total_time") val totalTime: Int,
    @SerializedName("total_calories") val totalCalories: Int,
    @SerializedName("training_sessions_count") val trainingSessionsCount: Int
)
