/*
 * Turns the home screen state into emissions of stored movies. After a successful load, it gathers
 * the movies across all categories and forwards the database results for their ids. Any other
 * state yields one empty list.
 */
package com.privobex.tv.fragments.home

import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.Movie
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emits the stored versions of the movies shown in the loaded categories.
 */
class CategoryMoviesFlow(
    private val database: AppDatabase
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<Movie>>,
        state: HomeViewModel.State
    ) {
        if(state is HomeViewModel.State.SuccessLoading) {

            val movies = state.categories.flatMap { it.list }.filterIsInstance<Movie>()

            // An empty id list skips the query but still emits once.
            if(movies.isEmpty()) {
                collector.emit(emptyList())
            } else {

                collector.emitAll(
                    database.movieDao().getByIds(
                        movies.map { it.id }
                    )
                )

            }

        } else {

            collector.emit(emptyList())

        }
    }
}
