/*
 * Token request for Facebook sign-in, sending the Facebook token as "access_token"; its JSON keys
 * match the Apple request and only the provider default differs.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class LoginFacebookRequest(
    @SerializedName("access_token") val facebookToken: String,
    @SerializedName("client_id") val clientId: Int = 2,
    @SerializedName("client_secret") val clientSecret: String = "CLIENT_SECRET_PLACEHOLDER",
    @SerializedName("grant_type") val grantType: String = "social",
    @SerializedName("provider") val provider: String = "facebook-hme"
)
