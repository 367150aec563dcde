/*
 * Loads a paged API resource one page at a time and emits the combined list so far as a stream of
 * PagedData snapshots. getPagedResults resets the state and then listens to currentPageSubject.
 * Each page number first emits a loading snapshot, then fetches that page on the IO scheduler and
 * appends it to a running list. loadNextPage pushes the next page number, which starts the next
 * fetch. getAllResults calls it itself until endReached is set.
 */
package be.meltemex.start2run.paging

import be.meltemex.start2run.api.model.ApiResponse
import be.meltemex.start2run.model.Meta
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class PagedResultsLoaderUseCase<T> {

    private var currentData: List<T>? = null
    private var page = 1
    var endReached = false
    private var currentPageSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(1)

    /**
     * Only returns an observable with latest data as it loads more pages on demand
     */
    fun getPagedResults(observableProvider: (Int) -> Single<ApiResponse<List<T>>>): Observable<PagedData<T>> {
        reset()
        val subject = BehaviorSubject.create<PagedData<T>>()
        // Loading snapshots go through subject while results arrive through the merged chain. scan
        // emits its empty seed first, and skip(1) drops it, so every non-loading snapshot comes
        // from a fetched page.
        return subject.mergeWith(
            currentPageSubject
                .doOnNext { subject.onNext(PagedData(currentData, true)) }
                .flatMapSingle { observableProvider(it).subscribeOn(Schedulers.io()) }
                .scan(ArrayList()) { totalResults: MutableList<T>, resultsPage ->
                    totalResults.addAll(resultsPage.data)
                    val meta: Meta? = resultsPage.meta
                    // For example, after two pages of 20 with meta.total 40 the size is 40, so the
                    // end is reached. An empty page also ends loading when no meta is present.
                    endReached = (meta != null && totalResults.size == meta.total) || resultsPage.data.isEmpty()
                    totalResults
                }.skip(1)
                .map { PagedData(it.toList(), false) }
                .doOnNext { currentData = it.data }
        )
    }

    /**
     * Loads all pages one by one and completes the single once all pages have been loaded
     */
    fun getAllResults(observableProvider: (Int) -> Single<ApiResponse<List<T>>>): Single<List<T>> {
        return getPagedResults(observableProvider)
            .filter { !it.loading }
            .doOnNext { if (!endReached) loadNextPage() }
            .filter { endReached }
            .map { it.data ?: emptyList() }
            .firstOrError()
    }

    private fun reset() {
        page = 1
        currentPageSubject = BehaviorSubject.createDefault(1)
        currentData = null
        endReached = false
    }

    fun loadNextPage() {
        // Pre-increments, so the first call after reset requests page 2, because page 1 is the
        // subject's default.
        currentPageSubject.onNext(++page)
    }

    data class PagedData<T>(val data: List<T>?, val loading: Boolean)
}
