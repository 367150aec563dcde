/*
 * Declares the Retrofit endpoints of the main backend outside sign-in, each returned as an RxJava
 * Single or Completable that sends its request when subscribed. Most results come wrapped in
 * ApiResponse, while Completable calls report only success or failure. Several methods share one
 * path and differ only in body type. For example, the PATCH calls to api/user each send a
 * different request object and each return the updated User. Endpoints with a page query return
 * one page per call.
 */
package be.meltemex.start2run.api.services

import be.meltemex.start2run.api.model.ApiResponse
import be.meltemex.start2run.api.model.CompleteProfileRequest
import be.meltemex.start2run.api.model.CreateStorageUrlResponse
import be.meltemex.start2run.api.model.IntegrationRequest
import be.meltemex.start2run.api.model.PromotionCode
import be.meltemex.start2run.api.model.PromotionItem
import be.meltemex.start2run.api.model.PromotionItemFull
import be.meltemex.start2run.api.model.RunSessionRequest
import be.meltemex.start2run.api.model.SaveSelectedTrainingRequest
import be.meltemex.start2run.api.model.SendChatMessageRequest
import be.meltemex.start2run.api.model.SubscriptionRequest
import be.meltemex.start2run.api.model.UpdateHeartRateBpmRequest
import be.meltemex.start2run.api.model.UpdateUserRequest
import be.meltemex.start2run.api.model.UpdateUserSettingsRequest
import be.meltemex.start2run.model.Article
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.Bundle
import be.meltemex.start2run.model.ChatMessage
import be.meltemex.start2run.model.Coach
import be.meltemex.start2run.model.Integration
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.model.Scheme
import be.meltemex.start2run.model.SchemeCategory
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.User
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface Start2RunApi {

    @GET("api/user/current")
    fun getUser(): Single<ApiResponse<User>>

    @PATCH("api/user")
    fun completeProfile(): Single<ApiResponse<User>>

    @PATCH("api/user")
    fun completeProfile(@Body body: CompleteProfileRequest): Single<ApiResponse<User>>

    /**
     * This call shares PATCH api/user with completeProfile, updateHeartRateBpm,
     * saveSelectedTraining and updateUserSettings. Only the body decides which user fields change.
     */
    @PATCH("api/user")
    fun updateUser(@Body body: UpdateUserRequest): Single<ApiResponse<User>>

    @PATCH("api/user")
    fun updateHeartRateBpm(@Body requestHeartRate: UpdateHeartRateBpmRequest): Single<ApiResponse<User>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root and drop any path in
     * the base URL. Relative paths such as api/scheme are instead appended to the base URL's path.
     */
    @GET("/api/training-session/{runSessionId}")
    fun getRunSession(@Path("runSessionId") runSessionId: Int): Single<ApiResponse<RunSession>>

    /**
     * Each call returns one page of sessions for the given page number.
     */
    @GET("/api/training-session")
    fun getRunSessions(@Query("page") page: Int): Single<ApiResponse<List<RunSession>>>

    @GET("api/scheme-category")
    fun getSchemeCategories(): Single<ApiResponse<List<SchemeCategory>>>

    @GET("api/scheme/{schemeId}")
    fun getScheme(@Path("schemeId") schemeId: Int): Single<ApiResponse<Scheme>>

    @GET("api/training/{trainingId}")
    fun getTraining(@Path("trainingId") trainingId: Int): Single<ApiResponse<Training>>

    @GET("api/scheme/{schemeId}/trainings")
    fun getTrainings(@Path("schemeId") schemeId: Int): Single<ApiResponse<List<Training>>>

    /**
     * The POST sends no body, and the response carries the signed storage URL data.
     */
    @POST("api/signed-storage-url")
    fun createStorageUrl(): Single<ApiResponse<CreateStorageUrlResponse>>

    @POST("api/training-session")
    fun saveRunSession(@Body request: RunSessionRequest): Single<ApiResponse<RunSession>>

    @PATCH("api/user")
    fun saveSelectedTraining(@Body request: SaveSelectedTrainingRequest): Single<ApiResponse<User>>

    @DELETE("/api/training-session/{runSessionId}")
    fun deleteRunSession(@Path("runSessionId") runSessionId: Int): Completable

    @GET("api/message")
    fun getChatMessages(@Query("page") page: Int): Single<ApiResponse<List<ChatMessage>>>

    /**
     * The reply is a list of ChatMessage rather than the single sent message.
     */
    @POST("api/message/ping")
    fun sendChatMessage(@Body request: SendChatMessageRequest): Single<ApiResponse<List<ChatMessage>>>

    @GET("api/bundle")
    fun getBundles(): Single<ApiResponse<List<Bundle>>>

    /**
     * Retrofit leaves out a query parameter whose value is null. With the default argument, no
     * sort_by_relevance is sent.
     */
    @GET("api/coach")
    fun getCoaches(
        @Query("sort_by_relevance") relevance: Int? = null
    ): Single<ApiResponse<List<Coach>>>

    @POST("api/integration")
    fun addIntegration(@Body request: IntegrationRequest): Single<ApiResponse<Integration>>

    /**
     * The integration is addressed by its id, not by the request object used to add it.
     */
    @DELETE("api/integration/{id}")
    fun removeIntegration(@Path("id") integrationId: Int): Completable

    @GET("api/medal")
    fun getMedals(@Query("page") page: Int): Single<ApiResponse<List<Award>>>

    @POST("api/subscription")
    fun subscribe(@Body subscriptionRequest: SubscriptionRequest): Completable

    @PATCH("api/user")
    fun updateUserSettings(@Body request: UpdateUserSettingsRequest): Single<ApiResponse<User>>

    @POST("api/promotion/{promotionId}/claim")
    fun claimPromotion(@Path("promotionId") promotionId: Int): Single<ApiResponse<PromotionCode>>

    @GET("api/promotion/{promotionId}")
    fun getPromotion(@Path("promotionId") promotionId: Int): Single<ApiResponse<PromotionItemFull>>

    @GET("api/promotions")
    fun getPromotions(@Query("page") page: Int): Single<ApiResponse<List<PromotionItem>>>

    @GET("api/articles")
    fun getArticles(): Single<ApiResponse<List<Article>>>

    @POST("api/logout")
    fun logout(): Completable

    /**
     * The result is a bare list of Long values inside ApiResponse.
     */
    @GET("api/treadmill")
    fun getSupportedBluetoothDevices(): Single<ApiResponse<List<Long>>>

    /**
     * This resets progress for one scheme, while clearSchemesProgress below posts to scheme/reset
     * with no id.
     */
    @POST("api/scheme/{schemeId}/reset")
    fun clearSchemeProgress(@Path("schemeId") schemeId: Int): Completable

    @POST("api/scheme/reset")
    fun clearSchemesProgress(): Completable

}
