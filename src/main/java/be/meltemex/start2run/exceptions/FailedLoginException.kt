package be.meltemex.start2run.exceptions

/**
 * A login did not succeed, e.g. the token was refused or the login after registering failed.
 */
class FailedLoginException(message: String) : Exception(message)
