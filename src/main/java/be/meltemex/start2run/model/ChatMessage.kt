package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * A message of the coach chat. type is "coach" for messages of the coach; actionType "web" makes
 * action a link.
 */
data class ChatMessage(
    @SerializedName("id") val id: Int,
    @SerializedName("message") val message: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("type") val type: String,
    @SerializedName("options") val options: List<ChatOption>,
    @SerializedName("action_type") val actionType: String?,
    @SerializedName("action") val action: String?,
    @SerializedName("coach") val coach: Coach?
)
