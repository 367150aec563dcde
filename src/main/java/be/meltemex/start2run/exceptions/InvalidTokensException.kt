package be.meltemex.start2run.exceptions

import java.io.IOException

/**
 * The access token was refused and could not be refreshed: the user must log in again.
 */
class InvalidTokensException : IOException("The tokens are invalid and could not be refreshed")
