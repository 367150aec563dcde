/*
 * Checks once whether a saved user file exists in the app-private Parse directory and, if so,
 * reads it as JSON into ParseData with Gson. A checked flag in PreferencesHelper controls the
 * check: shouldMigrateUser returns true only while the flag is unset and the file exists. When no
 * file is found it sets the flag itself.
 */
package be.meltemex.start2run.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileInputStream

class ParseHelper(private val context: Context) {

    fun shouldMigrateUser(): Boolean {
        return if (!PreferencesHelper.getHasCheckedParseUser()) {
            val hasUserBeenSaved = getParseUserFile().exists()
            if (!hasUserBeenSaved) {
                // With no file there is nothing to migrate, so the flag is set now and later calls
                // skip the file check.
                markUserAsMigrated()
            }
            hasUserBeenSaved
        } else {
            false
        }
    }

    fun getParseData(): ParseData? {
        return try {
            val parseCacheFile = getParseUserFile()
            val inputStream = FileInputStream(parseCacheFile)
            val response = inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            Gson().fromJson(response, ParseData::class.java)
        } catch (ex: Exception) {
            null
        }
    }

    fun markUserAsMigrated() {
        PreferencesHelper.saveHasCheckedParseUser(true)
    }

    private fun getParseUserFile(): File {
        return File(context.getDir("Parse", Context.MODE_PRIVATE), "currentUser")
    }

    class ParseData(
        @SerializedName("session_token") val sessionToken: String?,
        @SerializedName("data") val user: ParseUser?
    )

    class ParseUser(@SerializedName("firstName") val firstName: String?)
}
