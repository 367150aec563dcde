/*
 * Gson body with one field, the account email, sent under the key email.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class ForgotPasswordRequest(@SerializedName("email") val email: String)
