/*
 * Password-grant token request carrying username and password; client id, client fields and grant
 * type take defaults unless a caller overrides them.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class LoginEmailRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("client_id") val clientId: Int = 2,
    @SerializedName("client_secret") val clientSecret: String = "CLIENT_SECRET_PLACEHOLDER",
    @SerializedName("grant_type") val grantType: String = "password"
)
