package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.Meta
import com.google.gson.annotations.SerializedName

/*
 * Response returned by the api
 *
 * @param data: Data returned
 * @param meta: metadata
 */
data class ApiResponse<out T>(@SerializedName("data") val data: T, @SerializedName("meta") val meta: Meta?)
