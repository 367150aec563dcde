/*
 * Exposes the promotions request as a function value: calling the object with a page number
 * returns ApiManager's Single for that page unchanged.
 */
package be.meltemex.start2run.datamanager

import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.api.model.ApiResponse
import be.meltemex.start2run.api.model.PromotionItem

import io.reactivex.Single

object PromotionsFetcher : (Int) -> Single<ApiResponse<List<PromotionItem>>> {

    override fun invoke(page: Int): Single<ApiResponse<List<PromotionItem>>> {
        return ApiManager.getPromotions(page)
    }
}
