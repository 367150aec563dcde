/*
 * Request body for completing a profile: gender and birthdate are nullable, while the newsletter
 * Boolean always carries a value.
 */
package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.User
import com.google.gson.annotations.SerializedName

data class CompleteProfileRequest(
    @SerializedName("gender") val gender: User.Gender?,
    @SerializedName("birthdate") val birthdate: String?,
    @SerializedName("receive_newsletter") val receiveNewsLetter: Boolean
)
