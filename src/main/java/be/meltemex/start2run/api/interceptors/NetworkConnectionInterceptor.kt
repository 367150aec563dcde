package be.meltemex.start2run.api.interceptors

import android.content.Context
import android.net.ConnectivityManager
import be.meltemex.start2run.exceptions.NoConnectionException
import be.meltemex.start2run.exceptions.ServerDownException
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Without a network connection a request fails with NoConnectionException, or, when useCache is
 * set, is answered from the response cache only.
 */
class NetworkConnectionInterceptor(private val context: Context, private val useCache: Boolean) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (isConnected()) return chain.proceed(chain.request())
        if (!useCache) throw NoConnectionException()

        // With nothing cached OkHttp answers 504, which ErrorInterceptor turns into
        // ServerDownException; offline that still means no connection.
        return try {
            chain.proceed(chain.request().newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
        } catch (e: ServerDownException) {
            throw NoConnectionException()
        }
    }

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
