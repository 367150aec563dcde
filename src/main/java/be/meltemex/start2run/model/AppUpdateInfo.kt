/*
 * Describes an update rule read by Gson, with per-language messages, and decides whether it blocks
 * this Android app.
 */
package be.meltemex.start2run.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Locale

@Keep
data class AppUpdateInfo(

    @SerializedName("platform")
    val platform: String,

    @SerializedName("enabled")
    val enabled: Boolean,

    @SerializedName("type")
    val type: String,

    @SerializedName("minimumRequiredBuild")
    val requiredBuildNumber: Int,

    @SerializedName("appId")
    val appId: String,

    @SerializedName("message")
    private val messages: Map<String, String>

) {
    fun getMessage(languageCode: String): String? {
        return messages[languageCode]
    }

    fun isRelevant(): Boolean {
        // All four checks must hold: platform is lowercased with the device locale, appId must be
        // a prefix of the fixed package string, and type must match exactly.
        return (platform.toLowerCase(Locale.getDefault()) == "android") &&
                enabled &&
                ("example.runcoach.app".startsWith(appId)) &&
                type == "blocking"
    }

}
