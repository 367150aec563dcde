package be.meltemex.start2run.service.model

/**
 * Called once when a task ends, with its result or the error it ended with.
 */
fun interface OnCompletionCallback<T> {
    fun onFinish(result: T?, error: Exception?)
}
