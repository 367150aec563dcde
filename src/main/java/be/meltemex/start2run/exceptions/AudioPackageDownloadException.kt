package be.meltemex.start2run.exceptions

import java.io.IOException

/**
 * Writing a downloaded audio package to storage failed.
 */
class AudioPackageDownloadException(cause: Throwable? = null) : IOException(cause)
