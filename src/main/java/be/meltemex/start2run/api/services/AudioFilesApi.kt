package be.meltemex.start2run.api.services

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Audio downloads at full URLs. The whole Response is returned so its status and headers
 * (Last-Modified) can be read; bodies are streamed.
 */
interface AudioFilesApi {

    @Streaming
    @GET
    fun downloadAudioPackage(@Url url: String): Single<Response<ResponseBody>>

    @Streaming
    @GET
    fun downloadAudioName(@Url url: String): Single<Response<ResponseBody>>

    @Streaming
    @GET
    fun downloadAudioIntro(@Url url: String): Single<Response<ResponseBody>>
}
