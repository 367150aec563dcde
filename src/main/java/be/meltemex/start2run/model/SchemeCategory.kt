/*
 * Groups schemes under a named category, filled by Gson from the id, name and schemes JSON keys.
 */
package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

data class SchemeCategory(@SerializedName("id")
                          val id: Int,
                          @SerializedName("name")
                          val name: String,
                          @SerializedName("schemes")
                          val schemes: List<Scheme>)
