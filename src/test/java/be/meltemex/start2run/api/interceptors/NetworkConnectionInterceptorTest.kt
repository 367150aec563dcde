/*
 * Runs NetworkConnectionInterceptor in an OkHttp client against a MockWebServer. Offline is
 * simulated by setting no active network on Robolectric's shadow ConnectivityManager.
 */
package be.meltemex.start2run.api.interceptors

import android.content.Context
import android.net.ConnectivityManager
import be.meltemex.start2run.exceptions.NoConnectionException
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkConnectionInterceptorTest {
    private val server = MockWebServer()
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.shutdown()

    /** As ApiManager builds its clients: a 5 MB cache only where useCache is set. */
    private fun client(useCache: Boolean) = OkHttpClient.Builder()
        .apply { if (useCache) cache(Cache(context.cacheDir, 5242880L)) }
        .addInterceptor(NetworkConnectionInterceptor(context, useCache))
        .build()

    private fun get(client: OkHttpClient) =
        client.newCall(Request.Builder().url(server.url("/api/bundle")).build()).execute().body()!!.string()

    /**
     * With no active network info, the interceptor treats the device as offline.
     */
    private fun goOffline() =
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    @Test(expected = NoConnectionException::class)
    fun offlineRequestFailsWithoutReachingTheServer() {
        goOffline()
        try {
            get(client(useCache = false))
        } finally {
            // The finally block checks the count even while the expected exception propagates,
            // which shows the call failed before reaching the server.
            assertEquals(0, server.requestCount)
        }
    }

    @Test
    fun offlineRequestIsAnsweredFromTheCache() {
        server.enqueue(MockResponse().setBody("bundles"))
        val client = client(useCache = true)
        get(client)
        // The first request, made while online, fills the cache that the offline request is then
        // answered from.
        goOffline()

        assertEquals("bundles", get(client))
        // The count stays at 1, because the second body came from the cache and not from the
        // server.
        assertEquals(1, server.requestCount)
    }
}
