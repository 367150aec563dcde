package be.meltemex.start2run.exceptions

import java.io.IOException

/**
 * The device has no network connection. An IOException, so OkHttp interceptors can throw it.
 */
class NoConnectionException : IOException("No network connection")
