/*
 * Holds the pagination block of a JSON response as read by Gson: current and last page, the item
 * range from and to, the page size, the total count and the path.
 */
package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

data class Meta(
        @SerializedName("current_page")
        val currentPage: Int,
        @SerializedName("from")
        val from: Int,
        @SerializedName("last_page")
        val lastPage: Int,
        @SerializedName("path")
        val path: String,
        @SerializedName("per_page")
        val perPage: Int,
        @SerializedName("to")
        val to: Int,
        @SerializedName("total")
        val total: Int
)
