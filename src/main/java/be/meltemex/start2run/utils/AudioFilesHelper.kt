/*
 * Files live in three folders under filesDir. Their paths are built from the hashCode of the base
 * URL or the intro URL. The one-argument getters take the base URL stored in PreferencesHelper.
 * Every download streams through writeToFile, which reports a fraction for its part. onProgress
 * weights those fractions by the shares defined in RefreshAudioFilesService. initializeProgress
 * must run before the writes, because parts it did not register are ignored. The package writer
 * saves a zip, extracts it into a sibling folder and then swaps that folder in.
 */
package be.meltemex.start2run.utils

import android.content.Context
import be.meltemex.start2run.exceptions.AudioPackageDownloadException
import be.meltemex.start2run.service.RefreshAudioFilesService
import okhttp3.ResponseBody
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Keeps the coach audio on disk: the unzipped audio package per version and coach base URL, the
 * spoken user names per coach base URL and the training intros per URL. Reports the download
 * progress of the parts set up in initializeProgress as one fraction.
 */
class AudioFilesHelper(context: Context) {

    private val audioPackagesDir = File(context.filesDir, "audioPackages")
    private val audioNamesDir = File(context.filesDir, "audioNames")
    private val trainingIntrosDir = File(context.filesDir, "trainingIntros")

    /**
     * Receives the combined fraction, from 0 to 1.
     */
    private var progressListener: ((Float) -> Unit)? = null
    /**
     * Holds only the parts registered by initializeProgress, mapped to their fraction from 0 to 1.
     */
    private val progress = mutableMapOf<Part, Float>()

    /**
     * Package folders of every version other than the one this app plays.
     */
    val outdatedAudioPackages: List<File>
        get() = audioPackagesDir.listFiles()?.filter { it.name != AUDIO_PACKAGE_VERSION }.orEmpty()

    /**
     * Removes whole folders, such as those in outdatedAudioPackages. The result is ignored.
     */
    fun delete(file: File) {
        file.deleteRecursively()
    }

    /**
     * Matches what was written only when the same stored base URL was passed to the writer.
     */
    fun getAudioPackageFile(version: String) = getAudioPackageFile(version, PreferencesHelper.getCoachAudioPackageBaseUrl() ?: "")

    fun hasAudioPackageFile(version: String, audioPackageBaseUrl: String) = getAudioPackageFile(version, audioPackageBaseUrl).exists()

    /**
     * Unzips into a fresh folder first, so a failed write leaves the earlier package in place.
     */
    fun writeAudioPackageResponseBodyToFile(responseBody: ResponseBody, version: String, audioPackageBaseUrl: String) {
        // For version 4.1.1 and a base URL hash h, the package folder is audioPackages/4.1.1/h,
        // with h.zip and h.new beside it.
        val packageDir = getAudioPackageFile(version, audioPackageBaseUrl)
        val zipFile = File(packageDir.parentFile, "${packageDir.name}.zip")
        val newDir = File(packageDir.parentFile, "${packageDir.name}.new")
        try {
            // Clears what an earlier failed attempt left behind.
            newDir.deleteRecursively()
            // The AUDIO_PACKAGE progress reaches 1 here, before unzipping starts.
            writeToFile(responseBody, zipFile, Part.AUDIO_PACKAGE)
            ZipInputStream(zipFile.inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                    val file = File(newDir, entry.name)
                    // An entry whose path resolves outside newDir, such as one containing "../",
                    // stops the whole write.
                    if (!file.canonicalPath.startsWith(newDir.canonicalPath + File.separator)) throw AudioPackageDownloadException()
                    // Directory entries are skipped, so the parent folders are created per file.
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
            packageDir.deleteRecursively()
            // A failed rename is thrown, and the catch block then removes newDir.
            if (!newDir.renameTo(packageDir)) throw AudioPackageDownloadException()
        } catch (e: Exception) {
            newDir.deleteRecursively()
            // Its own exception is rethrown unchanged; any other exception is wrapped.
            throw e as? AudioPackageDownloadException ?: AudioPackageDownloadException(e)
        } finally {
            // The zip is removed whether the write succeeds or fails.
            zipFile.delete()
        }
    }

    /**
     * Marks the part complete without writing anything. It is ignored when the part was not
     * registered.
     */
    fun setAudioPackageProgressToDone() = onProgress(Part.AUDIO_PACKAGE, 1F)

    fun getAudioNameFile(name: String) = getAudioNameFile(name, PreferencesHelper.getCoachAudioPackageBaseUrl() ?: "")

    fun hasAudioNameFile(name: String, audioPackageBaseUrl: String) = getAudioNameFile(name, audioPackageBaseUrl).exists()

    /**
     * Returns the file that was written.
     */
    fun writeAudioNameResponseBodyToFile(responseBody: ResponseBody, name: String, audioPackageBaseUrl: String) =
        getAudioNameFile(name, audioPackageBaseUrl).also { writeToFile(responseBody, it, Part.USER_NAME) }

    fun setUserNameProgressToDone() = onProgress(Part.USER_NAME, 1F)

    fun getTrainingIntroFile(trainingIntroUrl: String) = File(trainingIntrosDir, "${trainingIntroUrl.hashCode()}.m4a")

    fun hasTrainingIntroFile(trainingIntroUrl: String) = getTrainingIntroFile(trainingIntroUrl).exists()

    fun writeTrainingIntroResponseBodyToFile(responseBody: ResponseBody, trainingIntroUrl: String) =
        writeToFile(responseBody, getTrainingIntroFile(trainingIntroUrl), Part.TRAINING_INTRO)

    fun setAudioFilesProgressListener(listener: (progress: Float) -> Unit) {
        progressListener = listener
    }

    /**
     * Only the parts that will be downloaded count towards the progress, each by its work share.
     */
    fun initializeProgress(audioPackage: Boolean, userName: Boolean, trainingIntro: Boolean) {
        // Clearing stops parts from an earlier run from counting.
        progress.clear()
        if (audioPackage) progress[Part.AUDIO_PACKAGE] = 0F
        if (userName) progress[Part.USER_NAME] = 0F
        if (trainingIntro) progress[Part.TRAINING_INTRO] = 0F
    }

    private fun onProgress(part: Part, value: Float) {
        // Unregistered parts are dropped, which also means the divisor below always includes at
        // least this part's share.
        if (part !in progress) return
        progress[part] = value
        // For illustration, were the shares 3 and 1, the package at 0.5 and the intro at 1 would
        // give (1.5 + 1) / 4 = 0.625.
        val done = progress.entries.sumOf { (it.key.share * it.value).toDouble() }
        progressListener?.invoke((done / progress.keys.sumOf { it.share.toDouble() }).toFloat())
    }

    // The folder names keep only the base URL's hashCode, as the stored last-modified keys do.
    private fun getAudioPackageFile(version: String, audioPackageBaseUrl: String) =
        File(audioPackagesDir, "$version/${audioPackageBaseUrl.hashCode()}")

    // Names are stored lowercased, as they are downloaded.
    private fun getAudioNameFile(name: String, audioPackageBaseUrl: String) =
        File(audioNamesDir, "${audioPackageBaseUrl.hashCode()}/${name.toLowerCase(Locale.getDefault())}.m4a")

    private fun writeToFile(responseBody: ResponseBody, file: File, part: Part) {
        file.parentFile?.mkdirs()
        // OkHttp returns -1 when the length is unknown, and then only the final value of 1 is
        // reported.
        val length = responseBody.contentLength()
        var written = 0L
        responseBody.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var count = input.read(buffer)
                // read returns -1 at the end of the stream.
                while (count >= 0) {
                    output.write(buffer, 0, count)
                    written += count
                    if (length > 0) onProgress(part, written.toFloat() / length)
                    count = input.read(buffer)
                }
            }
        }
        // Reported even when the byte count never matched the stated length.
        onProgress(part, 1F)
    }

    private enum class Part(val share: Float) {
        AUDIO_PACKAGE(RefreshAudioFilesService.WORK_SHARE_AUDIO_PACKAGE),
        USER_NAME(RefreshAudioFilesService.WORK_SHARE_USER_NAME),
        TRAINING_INTRO(RefreshAudioFilesService.WORK_SHARE_TRAINING_INTRO)
    }

    companion object {
        /**
         * Package folders with any other name are listed by outdatedAudioPackages.
         */
        private const val AUDIO_PACKAGE_VERSION = "4.1.1"
    }
}
