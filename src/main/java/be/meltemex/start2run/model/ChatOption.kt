package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * An answer the user can pick in the chat; its id is sent back as option_id.
 */
data class ChatOption(
    @SerializedName("id") val id: Int,
    @SerializedName("text") val text: String
)
