/*
 * Gson body for an OAuth refresh-token grant: callers pass only the refresh token, while the
 * client fields and grant type keep their defaults.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("client_id")
    val clientId: Int = 2,
    @SerializedName("client_secret")
    val clientSecret: String = "CLIENT_SECRET_PLACEHOLDER",
    @SerializedName("grant_type")
    val grantType: String = "refresh_token"
)
