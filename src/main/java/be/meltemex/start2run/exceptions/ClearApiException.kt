package be.meltemex.start2run.exceptions

import java.io.IOException

/**
 * The server refused the request (HTTP 400) with errorMessage, a message meant for the user.
 */
class ClearApiException(val errorMessage: String) : IOException(errorMessage)
