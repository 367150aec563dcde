package be.meltemex.start2run.exceptions

import java.io.IOException

/**
 * The server refused the input (HTTP 422); errorMessages are its messages for the user.
 */
class ValidationException(val errorMessages: List<String>) : IOException(errorMessages.joinToString("\n"))
