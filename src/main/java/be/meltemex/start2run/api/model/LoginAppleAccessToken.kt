package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

/**
 * The Apple sign-in result that AppleHelper hands over as Base64 JSON. ApiManager replaces
 * clientId before sending it on as the social grant's access_token.
 */
data class LoginAppleAccessToken(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("code") val authorizationCode: String?,
    @SerializedName("id_token") val identityToken: String?
)
