package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

/**
 * A signed URL that a file can be uploaded to and is later downloaded from.
 */
data class CreateStorageUrlResponse(@SerializedName("url") val url: String)
