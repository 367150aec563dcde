package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

/**
 * Null fields are left out of the body, so only the given settings change.
 */
data class UpdateUserSettingsRequest(
    @SerializedName("receive_newsletter") val receiveNewsletter: Boolean?,
    @SerializedName("coach_id") val coach: Int?
)
