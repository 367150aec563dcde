package be.meltemex.start2run.api.services

import be.meltemex.start2run.model.AppUpdateInfo
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * The files host: uploads and downloads at signed storage URLs, and the app update info.
 */
interface FilesApi {

    @PUT
    fun uploadFile(@Url url: String, @Body body: RequestBody): Completable

    @GET
    fun downloadFile(@Url url: String): Single<ResponseBody>

    @GET("app-update-info.json")
    fun getAppUpdateInfo(): Single<List<AppUpdateInfo>>

    @GET("app-update-info-staging.json")
    fun getAppUpdateInfoStaging(): Single<List<AppUpdateInfo>>
}
