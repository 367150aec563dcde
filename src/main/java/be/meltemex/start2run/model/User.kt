/*
 * Holds a user profile that Gson fills from JSON, where each @SerializedName gives the JSON key
 * behind a property, such as rest_heartbeat for heartRateMin. Nullable types mark keys that may be
 * missing or null. Gson sets fields reflectively and does not enforce Kotlin nullability, so
 * non-null properties like coach depend on the server sending them. The nested MigrationStatus
 * object feeds isTrainingSessionsMigrated.
 */
package be.meltemex.start2run.model

import be.meltemex.start2run.R
import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id") val id: Int,
    @SerializedName("firstname") val firstName: String?,
    @SerializedName("lastname") val lastName: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("avatar") val avatar: Image?,
    @SerializedName("birthdate") val birthdate: String?,
    @SerializedName("gender") val gender: Gender?,
    @SerializedName("body_weight") val bodyWeight: Float,
    @SerializedName("rest_heartbeat") val heartRateMin: Int?,
    @SerializedName("max_heartbeat") val heartRateMax: Int?,
    @SerializedName("heartbeat_zones") val heartbeatZones: HeartbeatZones?,
    @SerializedName("receive_newsletter") val receiveNewsletter: Boolean,
    @SerializedName("completed") val completed: Boolean,
    @SerializedName("statistics") val userStatistics: UserStatistics,
    @SerializedName("subscriptions") val subscriptions: List<Subscription>,
    @SerializedName("selected_training") val selectedTraining: Training?,
    @SerializedName("legacy_data") val migrationStatus: MigrationStatus?,
    @SerializedName("feature_flags") val featureFlags: List<String>?,
    @SerializedName("coach") val coach: Coach,
    @SerializedName("integrations") val integrations: List<Integration>?,
    @SerializedName("request_review") val requestInAppReview: Boolean
) {
    /**
     * Pairs each gender with a lowercase API string and an Android string resource id that can be
     * shown to the user.
     */
    enum class Gender(val apiValue: String, val genderRes: Int) {
        MALE("male", R.string.gender_male),
        FEMALE("female", R.string.gender_female),
        OTHER("other", R.string.gender_other)
    }

    /**
     * Read from the legacy_data JSON object; it counts how many training sessions exist and how
     * many were imported.
     */
    data class MigrationStatus(
        @SerializedName("user_imported") val profileMigrated: Boolean,
        @SerializedName("training_sessions_count") val totalTrainingSessionsCount: Int,
        @SerializedName("imported_training_sessions_count") val migratedTrainingSessionsCount: Int
    )

    /**
     * Missing counts become 0. A null status gives 0 >= 0, which is true. Importing 3 of 5
     * sessions gives false, and 5 of 5 gives true.
     */
    fun isTrainingSessionsMigrated(): Boolean {
        return (this.migrationStatus?.migratedTrainingSessionsCount
            ?: 0) >= (this.migrationStatus?.totalTrainingSessionsCount ?: 0)
    }

    companion object {
        const val FEATURE_FLAG_CAN_USE_ALL_BLUETOOTH_DEVICES = "view_all_treadmills"
        const val FEATURE_FLAG_USE_PREDICTED_LOCATIONS = "use_corrected_kalman_coordinates"
        const val FEATURE_FLAG_SAVE_RAW_TRACE = "upload_raw_trace"
        const val TRAINING_INSTRUCTIONS_TYPE_FEELING = "typeFeeling"
        const val TRAINING_INSTRUCTIONS_TYPE_HEARTBEAT = "typeHeartBeat"
    }
}
