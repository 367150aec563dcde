package be.meltemex.start2run.api.interceptors

import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.exceptions.ClearApiException
import be.meltemex.start2run.exceptions.InvalidTokensException
import be.meltemex.start2run.exceptions.LockedAccountException
import be.meltemex.start2run.exceptions.ServerDownException
import be.meltemex.start2run.exceptions.ValidationException
import be.meltemex.start2run.utils.PreferencesHelper
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Turns HTTP errors into the app's exceptions. A 401 refreshes the tokens once and retries the
 * request with the new access token; when that fails the tokens are invalid. Responses of the
 * token endpoint are never refreshed, and its 400 stays an HTTP error for ApiManager to map.
 * Other errors reach the caller as Retrofit's HttpException.
 */
class ErrorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val isTokenRequest = request.url().encodedPath().endsWith("oauth/token")
        var response = chain.proceed(request)

        if (response.code() == 401 && !isTokenRequest) {
            response.close()
            val accessToken = refreshTokens(request.header("Authorization")?.removePrefix("Bearer "))
            response = chain.proceed(request.newBuilder().header("Authorization", "Bearer $accessToken").build())
            if (response.code() == 401) {
                response.close()
                throw InvalidTokensException()
            }
        }

        when {
            response.code() == 400 && !isTokenRequest -> throw ClearApiException(readError(response).message ?: "")
            response.code() == 422 -> throw readError(response).let { error ->
                ValidationException(error.errors?.values?.flatten() ?: listOfNotNull(error.message))
            }
            response.code() == 423 -> throw LockedAccountException(readError(response).message ?: "")
            response.code() >= 500 -> {
                response.close()
                throw ServerDownException()
            }
        }
        return response
    }

    /**
     * One refresh at a time: a call that failed with a token that was refreshed meanwhile
     * retries with the new one, as the refresh token can be used only once.
     */
    private fun refreshTokens(failedAccessToken: String?): String {
        synchronized(ErrorInterceptor::class.java) {
            val storedAccessToken = PreferencesHelper.getAccessToken()
            if (!storedAccessToken.isNullOrEmpty() && storedAccessToken != failedAccessToken) return storedAccessToken

            val tokens = try {
                ApiManager.refreshToken().blockingGet()
            } catch (e: Exception) {
                throw InvalidTokensException()
            }
            PreferencesHelper.saveAccessToken(tokens.accessToken)
            PreferencesHelper.saveRefreshToken(tokens.refreshToken)
            return tokens.accessToken
        }
    }

    private fun readError(response: Response): ErrorBody =
        response.body()?.string()?.let { runCatching { Gson().fromJson(it, ErrorBody::class.java) }.getOrNull() } ?: ErrorBody(null, null)

    /**
     * The error body of the API: a message, and for validation errors the messages per field.
     */
    private data class ErrorBody(val message: String?, val errors: Map<String, List<String>>?)
}
