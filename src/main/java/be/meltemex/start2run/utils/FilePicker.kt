/*
 * Builds intents to take a photo with the camera or pick an image document, and turns the returned
 * result into a local File. In the camera flow, createCameraIntent creates an empty temp JPEG in
 * the app's external pictures directory, keeps it in cameraFile and hands its FileProvider URI to
 * the camera as EXTRA_OUTPUT. processCameraResult then returns that kept file, so it only works
 * after a successful createCameraIntent. In the picker flow, processPickerResult copies the chosen
 * content URI into filesDir under its display name. When a file can't be created or no app handles
 * an intent, the optional error listener is told and the intent methods return null.
 */
package be.meltemex.start2run.utils

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException

class FilePicker(private val context: Application) {

    interface FilePickerErrorListener {
        fun onErrorNoMatchingAppInstalled()
        fun onErrorUnableToCreateCameraFile()
    }

    /**
     * Kept between building the camera intent and processing its result; replaced only when a
     * later createCameraIntent creates a new file.
     */
    private var cameraFile: File? = null

    private var errorListener: FilePickerErrorListener? = null

    fun setErrorListener(errorListener: FilePickerErrorListener) {
        this.errorListener = errorListener
    }

    fun createCameraIntent(): Intent? {
        val cameraFile = createCameraFile()

        if (cameraFile == null) {
            errorListener?.onErrorUnableToCreateCameraFile()
            return null
        }

        this.cameraFile = cameraFile

        val cameraImageUri =
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", cameraFile)

        val openCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
        }

        // The temp file is already created and stored here, even when no camera app is found and
        // null is returned.
        return if (openCameraIntent.resolveActivity(context.packageManager) != null) {
            openCameraIntent
        } else {
            errorListener?.onErrorNoMatchingAppInstalled()
            null
        }
    }

    @Throws(IllegalStateException::class)
    fun processCameraResult(): File {
        // Returns the file the camera was told to write to; nothing checks that the camera
        // actually wrote to it.
        return cameraFile ?: throw IllegalStateException(
            "Processing a camera file can only be done after first calling createCameraIntent."
        )
    }

    private fun createCameraFile(): File? = try {
        File.createTempFile(
            "Camera_${System.currentTimeMillis()}",
            ".jpg",
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
    } catch (e: Exception) {
        // Any failure turns into null, which createCameraIntent reports through
        // onErrorUnableToCreateCameraFile.
        null
    }

    fun createPickerIntent(): Intent? {
        val pickGalleryIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        return if (pickGalleryIntent.resolveActivity(context.packageManager) != null) {
            pickGalleryIntent
        } else {
            errorListener?.onErrorNoMatchingAppInstalled()
            null
        }
    }

    // Only the last path element of the name is kept, so the file stays inside filesDir
    private fun createPickerFile(context: Context, displayName: String?): File =
        File(context.filesDir, displayName?.let { File(it).name } ?: "File_${System.currentTimeMillis()}")

    @Throws(FileNotFoundException::class, IllegalStateException::class)
    fun processPickerResult(result: Intent?): File {
        val selectedImageUri = result?.data

        if (selectedImageUri != null) {
            val fileName = getFileName(context, selectedImageUri)

            val destinationFile = createPickerFile(context, fileName)

            // If no input stream can be opened, nothing is copied and the returned File may not
            // exist on disk. An existing file with the same name is overwritten.
            context.contentResolver?.openInputStream(selectedImageUri)?.use { inputStream ->
                destinationFile.outputStream().use {
                    inputStream.copyTo(it)
                }
            }

            return destinationFile
        }

        throw IllegalStateException(
            "The provided result intent must not be null and should contain a data uri."
        )
    }

    /**
     * Uses the DISPLAY_NAME column first; an empty cursor or null value falls back to the URI's
     * last path segment, then to the current time in milliseconds.
     */
    private fun getFileName(context: Context, fileUri: Uri): String = context.contentResolver
        ?.query(fileUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            else null
        } ?: fileUri.lastPathSegment ?: System.currentTimeMillis().toString()
}
