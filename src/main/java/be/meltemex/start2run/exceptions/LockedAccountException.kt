package be.meltemex.start2run.exceptions

import java.io.IOException

/**
 * The account is locked (HTTP 423); apiErrorMessage is the server's message for the user.
 */
class LockedAccountException(val apiErrorMessage: String) : IOException(apiErrorMessage)
