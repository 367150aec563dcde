package be.meltemex.start2run.exceptions

/**
 * Wraps an error that no handler knows, for the screens that handle unknown errors themselves.
 */
class UnknownException(cause: Throwable) : Exception(cause)
