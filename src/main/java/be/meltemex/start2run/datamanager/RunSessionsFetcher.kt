package be.meltemex.start2run.datamanager

import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.api.model.ApiResponse
import be.meltemex.start2run.model.RunSession

import io.reactivex.Single

object RunSessionsFetcher : (Int) -> Single<ApiResponse<List<RunSession>>> {

    /**
     * The page is forwarded unchanged; no validation or caching happens in this object.
     */
    override fun invoke(page: Int): Single<ApiResponse<List<RunSession>>> {
        return ApiManager.getRunSessions(page)
    }
}
