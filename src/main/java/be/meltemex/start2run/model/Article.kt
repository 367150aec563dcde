/*
 * Gson model of an article read from the API, with its image and main category; each field maps to
 * the JSON key of the same name.
 */
package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * Title and excerpt may hold HTML.
 */
data class Article(
    @SerializedName("id") val id: Int,
    @SerializedName("link") val link: String,
    @SerializedName("image") val image: Image,
    @SerializedName("main_category") val mainCategory: Category,
    @SerializedName("title") val title: String,
    @SerializedName("excerpt") val excerpt: String
) {
    /**
     * Only the category's name is read from the JSON.
     */
    data class Category(@SerializedName("name") val name: String)
}
