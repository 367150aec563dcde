/*
 * Registration body; firstName and lastName are sent under the keys firstname and lastname.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("firstname") val firstName: String,
    @SerializedName("lastname") val lastName: String,
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
