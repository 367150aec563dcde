/*
 * Builds one Gson serializer with custom type adapters for eight model and request types, caches
 * it in a private field, and hands the same instance to later callers; the builder runs only while
 * no instance has been stored yet.
 */
package be.meltemex.start2run.utils

import be.meltemex.start2run.api.model.UpdateHeartRateBpmRequest
import be.meltemex.start2run.api.typeadapter.ApiWayPointDateTypeAdapter
import be.meltemex.start2run.api.typeadapter.AwardCategoryTypeAdapter
import be.meltemex.start2run.api.typeadapter.GenderTypeAdapter
import be.meltemex.start2run.api.typeadapter.HeartRateRequestTypeAdapter
import be.meltemex.start2run.api.typeadapter.IntensityLevelTypeAdapter
import be.meltemex.start2run.api.typeadapter.LimitTypeTypeAdapter
import be.meltemex.start2run.api.typeadapter.PeriodTypeAdapter
import be.meltemex.start2run.api.typeadapter.SubscriptionTypeAdapter
import be.meltemex.start2run.model.ApiWayPointDate
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.PeriodType
import be.meltemex.start2run.model.Subscription
import be.meltemex.start2run.model.User
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object SerializationHelper {
    /**
     * Stays null until the first provideSerializer call completes, then holds the instance
     * returned from then on.
     */
    private var gson: Gson? = null

    fun provideSerializer(): Gson {
        // Each registerTypeAdapter call binds exactly one class to its adapter, so Gson uses that
        // adapter instead of reflection-based field mapping whenever it reads or writes a value of
        // that exact type.
        return gson ?: GsonBuilder()
            .registerTypeAdapter(PeriodType::class.java, PeriodTypeAdapter())
            .registerTypeAdapter(IntensityLevel::class.java, IntensityLevelTypeAdapter())
            .registerTypeAdapter(LimitType::class.java, LimitTypeTypeAdapter())
            .registerTypeAdapter(User.Gender::class.java, GenderTypeAdapter())
            .registerTypeAdapter(Award.Category::class.java, AwardCategoryTypeAdapter())
            .registerTypeAdapter(Subscription.SubscriptionType::class.java, SubscriptionTypeAdapter())
            .registerTypeAdapter(UpdateHeartRateBpmRequest::class.java, HeartRateRequestTypeAdapter())
            .registerTypeAdapter(ApiWayPointDate::class.java, ApiWayPointDateTypeAdapter())
            .create()
            .also {
                // Caching here means later calls return before reaching the builder chain.
                gson = it
            }
    }
}
