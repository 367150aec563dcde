/*
 * Token request under the "legacy" grant that sends a Parse session token as "session_token", with
 * the client fields left at their defaults.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class LoginParseRequest(
    @SerializedName("session_token") val parseSessionToken: String,
    @SerializedName("client_id") val clientId: Int = 2,
    @SerializedName("client_secret") val clientSecret: String = "CLIENT_SECRET_PLACEHOLDER",
    @SerializedName("grant_type") val grantType: String = "legacy"
)
