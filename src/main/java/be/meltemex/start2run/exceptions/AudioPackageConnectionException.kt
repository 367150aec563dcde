package be.meltemex.start2run.exceptions

import java.io.IOException

/**
 * The audio package is needed but could not be fetched.
 */
class AudioPackageConnectionException(message: String) : IOException(message)
