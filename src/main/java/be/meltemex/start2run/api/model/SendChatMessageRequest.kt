package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

/**
 * Either the chosen option or a key of an app event ("coach:ask", "session:end", "home:open").
 */
data class SendChatMessageRequest(
    @SerializedName("option_id") val optionId: Int? = null,
    @SerializedName("key") val key: String? = null
)
