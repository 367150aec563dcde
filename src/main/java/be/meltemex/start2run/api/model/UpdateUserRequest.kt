/*
 * Gson body for the profile PATCH to api/user. The JSON keys come from @SerializedName, so a
 * property can be sent under another name; for example, avatarUrl is sent as avatar.
 */
package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.User
import com.google.gson.annotations.SerializedName

data class UpdateUserRequest(
    @SerializedName("avatar")
    val avatarUrl: String?,
    @SerializedName("firstname")
    val firstName: String,
    @SerializedName("lastname")
    val lastName: String,
    @SerializedName("gender")
    val gender: User.Gender?,
    @SerializedName("birthdate")
    val birthdate: String?,
    @SerializedName("body_weight")
    val bodyWeight: Float
)
