/*
 * Wraps the paged chat-message request as a function object, so it can be passed wherever an (Int)
 * -> Single loader is expected.
 */
package be.meltemex.start2run.datamanager

import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.api.model.ApiResponse
import be.meltemex.start2run.model.ChatMessage

import io.reactivex.Single

object ChatMessagesFetcher : (Int) -> Single<ApiResponse<List<ChatMessage>>> {

    override fun invoke(page: Int): Single<ApiResponse<List<ChatMessage>>> {
        return ApiManager.getChatMessages(page)
    }
}
