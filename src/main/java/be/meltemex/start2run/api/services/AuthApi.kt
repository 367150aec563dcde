/*
 * Declares the Retrofit endpoints for signing in, registering and password recovery, each returned
 * as an RxJava source that sends its request when subscribed. Five methods post different bodies
 * to the same oauth/token path and each yields an AccessToken, so the server tells the grant types
 * apart by body content rather than by URL.
 */
package be.meltemex.start2run.api.services

import be.meltemex.start2run.api.model.AccessToken
import be.meltemex.start2run.api.model.ForgotPasswordRequest
import be.meltemex.start2run.api.model.LoginAppleRequest
import be.meltemex.start2run.api.model.LoginEmailRequest
import be.meltemex.start2run.api.model.LoginFacebookRequest
import be.meltemex.start2run.api.model.LoginParseRequest
import be.meltemex.start2run.api.model.RefreshTokenRequest
import be.meltemex.start2run.api.model.RegisterRequest
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {

    @POST("oauth/token")
    fun logInEmail(@Body body: LoginEmailRequest): Single<AccessToken>

    @POST("oauth/token")
    fun refreshToken(@Body body: RefreshTokenRequest): Single<AccessToken>

    @POST("oauth/token")
    fun logInFacebook(@Body body: LoginFacebookRequest): Single<AccessToken>

    @POST("oauth/token")
    fun logInApple(@Body body: LoginAppleRequest): Single<AccessToken>

    @POST("oauth/token")
    fun logInParseToken(@Body body: LoginParseRequest): Single<AccessToken>

    /**
     * As a Completable, this call reports only success or failure, and no response body is parsed.
     */
    @POST("api/user")
    fun register(@Body body: RegisterRequest): Completable

    @POST("api/password/forgot")
    fun forgotPassword(@Body body: ForgotPasswordRequest): Completable
}
