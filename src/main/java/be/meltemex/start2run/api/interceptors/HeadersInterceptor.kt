package be.meltemex.start2run.api.interceptors

import be.meltemex.start2run.utils.PreferencesHelper
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored access token as a Bearer Authorization header; without a token the request is
 * sent as it is.
 */
class HeadersInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val accessToken = PreferencesHelper.getAccessToken()
        if (accessToken.isNullOrEmpty()) return chain.proceed(chain.request())

        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $accessToken").build())
    }
}
