package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of every oauth/token grant. Both tokens are stored in the preferences.
 */
data class AccessToken(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String
)
