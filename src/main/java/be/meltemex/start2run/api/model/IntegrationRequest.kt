/*
 * Gson body naming an integration type and its client_id.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class IntegrationRequest(
    @SerializedName("type") val type: String,
    @SerializedName("client_id") val clientId: String
)
