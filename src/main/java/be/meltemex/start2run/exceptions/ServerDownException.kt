package be.meltemex.start2run.exceptions

import java.io.IOException

/**
 * The server answered with a 5xx status.
 */
class ServerDownException : IOException("The server is unavailable")
