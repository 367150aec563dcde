/*
 * Saves bitmaps as PNG files for sharing and caches lists of run session waypoints as JSON files,
 * both inside the app's cache directory. Shared images go into an "images" subfolder under a
 * timestamped name, and getUriForShareFile turns such a file into a content URI through the app's
 * FileProvider. All waypoint methods derive the same file from a storage URL through
 * getRunSessionWayPointsFile, so save, read, check and delete for one URL all touch one file. Call
 * hasRunSessionWayPointsFileInCache before getRunSessionWayPoints, since opening a missing file
 * throws FileNotFoundException.
 */
package be.meltemex.start2run.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.model.RunSessionWayPoint
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.lang.reflect.Type

class FileHelper(private val context: Context) {

    @Throws(FileNotFoundException::class)
    fun createShareFile(bitmap: Bitmap): File {
        val subDir = File(context.cacheDir, "images")
        subDir.mkdirs()

        val file = File(subDir, "run_session_${System.currentTimeMillis()}.png")

        saveBitmapToFile(bitmap, file)
        return file
    }

    /**
     * The authority has to match the one the FileProvider is declared with, or getUriForFile
     * throws IllegalArgumentException.
     */
    fun getUriForShareFile(file: File): Uri =
        FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", file)

    @Throws(FileNotFoundException::class)
    private fun saveBitmapToFile(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    fun hasRunSessionWayPointsFileInCache(storageUrl: String) =
        getRunSessionWayPointsFile(storageUrl).exists()

    fun getRunSessionWayPoints(storageUrl: String): List<RunSessionWayPoint> {
        val file = getRunSessionWayPointsFile(storageUrl)

        val jsonString = FileInputStream(file).use {
            String(it.readBytes())
        }

        val listType: Type =
            TypeToken.getParameterized(List::class.java, RunSessionWayPoint::class.java).type

        // An empty file gives an empty list instead of the null Gson returns for empty input.
        return if (jsonString.isNotEmpty()) {
            Gson().fromJson(jsonString, listType)
        } else listOf()
    }

    fun saveRunSessionWayPoints(storageUrl: String, runSessionWayPoints: List<RunSessionWayPoint>) {
        val file = getRunSessionWayPointsFile(storageUrl)

        // Opening the stream truncates any existing file, so each save replaces the whole stored
        // list.
        FileOutputStream(file).use { fileOutputStream ->
            val json = Gson().toJson(runSessionWayPoints)
            fileOutputStream.write(json.toByteArray())
        }
    }

    fun deleteRunSessionWayPoints(storageUrl: String) {
        getRunSessionWayPointsFile(storageUrl).delete()
    }

    private fun getRunSessionWayPointsFile(storageUrl: String): File {
        val subDir = File(context.cacheDir, RUN_SESSION_WAY_POINTS_DIR)
        subDir.mkdirs()

        // The name comes from the URL's hash, which may be negative, giving names such as
        // "-12345.json".
        return File(subDir, "${storageUrl.hashCode()}.json")
    }

    companion object {
        private const val RUN_SESSION_WAY_POINTS_DIR = "runSessionWayPoints"
    }
}
