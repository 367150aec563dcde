package be.meltemex.start2run.datamanager

import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.api.model.ApiResponse
import be.meltemex.start2run.model.Award

import io.reactivex.Single

/**
 * Usable as a plain function value: MedalsFetcher(page) returns the request.
 */
object MedalsFetcher : (Int) -> Single<ApiResponse<List<Award>>> {

    override fun invoke(page: Int): Single<ApiResponse<List<Award>>> {
        return ApiManager.getMedals(page)
    }
}
