/*
 * Token request for Apple sign-in that sends the encoded Apple login as "access_token" under the
 * "social" grant, with client and provider defaults.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class LoginAppleRequest(
    @SerializedName("access_token") val encodedAppleLogin: String,
    @SerializedName("client_id") val clientId: Int = 2,
    @SerializedName("client_secret") val clientSecret: String = "CLIENT_SECRET_PLACEHOLDER",
    @SerializedName("grant_type") val grantType: String = "social",
    @SerializedName("provider") val provider: String = "apple-hme"
)
