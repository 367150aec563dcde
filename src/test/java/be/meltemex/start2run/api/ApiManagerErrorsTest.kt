/*
 * Queues canned responses on a MockWebServer, which serves them in order, and drives ApiManager
 * calls through its real interceptor chain. Each test then checks the Rx result and the requests
 * the server recorded. Every test starts with the stored tokens old-access and old-refresh.
 */
package be.meltemex.start2run.api

import be.meltemex.start2run.exceptions.FailedLoginException
import be.meltemex.start2run.exceptions.InvalidTokensException
import be.meltemex.start2run.exceptions.ServerDownException
import be.meltemex.start2run.exceptions.ValidationException
import be.meltemex.start2run.utils.PreferencesHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The interceptors as ApiManager joins them, against a local server.
 */
@RunWith(RobolectricTestRunner::class)
class ApiManagerErrorsTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // The base URL property points at this test's server. tearDown clears it, so later test
        // classes don't pick up a server that is shut down.
        System.setProperty("start2run.apiBaseUrl", server.url("/").toString())
        PreferencesHelper.init(RuntimeEnvironment.getApplication())
        ApiManager.init(RuntimeEnvironment.getApplication())
        PreferencesHelper.saveAccessToken("old-access")
        PreferencesHelper.saveRefreshToken("old-refresh")
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("start2run.apiBaseUrl")
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        // Three responses, in order: the original call is refused, the refresh hands out new
        // tokens, and the retried call succeeds.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("""{"access_token":"new-access","refresh_token":"new-refresh"}"""))
        server.enqueue(MockResponse())

        ApiManager.sendForgotPasswordLink("runner@example.com").test().assertComplete()

        assertEquals("Bearer old-access", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/oauth/token", refresh.path)
        // The refresh request must carry the stored refresh token.
        assertEquals(true, refresh.body.readUtf8().contains("\"refresh_token\":\"old-refresh\""))
        assertEquals("Bearer new-access", server.takeRequest().getHeader("Authorization"))
        // The new refresh token is also saved, not only used for the retry.
        assertEquals("new-refresh", PreferencesHelper.getRefreshToken())
    }

    @Test
    fun refusedRefreshMeansTheTokensAreInvalid() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"invalid_request"}"""))

        ApiManager.sendForgotPasswordLink("runner@example.com").test().assertError(InvalidTokensException::class.java)
        // Only two requests: after the refused refresh, the original call is not sent again.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun refusedTokenOfTheTokenEndpointStaysForTheLoginMapping() {
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"invalid_grant"}"""))

        ApiManager.logInWithParseToken("parse-session").test().assertError(FailedLoginException::class.java)
        // Only one request: a 400 from the token endpoint itself does not start a refresh. The
        // error is left for the login code to map.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun validationAndServerErrorsBecomeTheirExceptions() {
        server.enqueue(MockResponse().setResponseCode(422)
            .setBody("""{"message":"The given data was invalid.","errors":{"email":["No account uses this email."]}}"""))
        server.enqueue(MockResponse().setResponseCode(503))

        ApiManager.sendForgotPasswordLink("nobody@example.com").test()
            .assertError { it is ValidationException && it.errorMessages == listOf("No account uses this email.") }
        // The second call takes the second queued response, the 503.
        ApiManager.sendForgotPasswordLink("runner@example.com").test().assertError(ServerDownException::class.java)
    }
}
