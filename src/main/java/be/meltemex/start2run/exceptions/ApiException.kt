/*
 * Turns a Retrofit HttpException into a RuntimeException whose message carries the status code,
 * URL, message and error body.
 */
package be.meltemex.start2run.exceptions

import retrofit2.HttpException

class ApiException(cause: HttpException) :
    RuntimeException("HTTP ${cause.code()} ${cause.response()?.raw()?.request()?.url() ?: "unknown url"} ${cause.message()} -> error body: ${cause.response()?.errorBody()?.string()}", cause)
