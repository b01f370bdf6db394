/*
 * Serves a movie and TV catalogue built entirely from TMDb3 calls through the Provider contract:
 * home rows, search or a genre list, paged top-rated lists, detail pages, seasons, genre discovery
 * and person pages. Each TMDb3 movie or TV item is turned into the app's Movie or TvShow by the
 * same type-switch mapping, written out again in several methods. Season ids are built as
 * "seriesId-seasonNumber" by getTvShow and split back apart by getEpisodesBySeason, so those two
 * must stay in step. Playback offers only YouTube trailer links: getServers builds servers with
 * their Video already set, and getVideo hands that Video back. The constructor's language is the
 * only configuration, and it is passed to every TMDb3 call except the English trailer fallback.
 */
package com.privobex.tv.providers

import android.util.Log
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Movie
import com.privobex.tv.models.People
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import com.privobex.tv.utils.TMDb3
import com.privobex.tv.utils.TMDb3.getOriginal
import com.privobex.tv.utils.TMDb3.getW500
import com.privobex.tv.utils.safeSubList
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The language defaults to "es" and is forwarded to each TMDb3 request, so titles, overviews and
 * genre names come back in that language where TMDb3 has them.
 */
class ImdbProvider(
    override val language: String = "es"
) : Provider {
    override val name = "IMDb Reviews"
    override val baseUrl = ""
    override val logo = "https://upload.wikimedia.org/wikipedia/commons/6/69/IMDB_Logo_2016.svg"

    /**
     * Starts five fetches at once inside coroutineScope and awaits them in the fixed row order, so
     * rows appear in that order whichever request finishes first. If any fetch throws, the scope
     * cancels the others and getHome throws as well. No partial list is returned.
     */
    override suspend fun getHome(): List<Category> = coroutineScope {
        val categories = mutableListOf<Category>()

        // Any MultiItem that is neither a TMDb3.Movie nor a TMDb3.Tv maps to null, and each caller
        // drops it with mapNotNull. List posters use getW500 here, while the detail methods use
        // getOriginal.
        fun TMDb3.MultiItem.toAppItem(): AppAdapter.Item? {
            return when (val item = this) {
                is TMDb3.Movie -> Movie(
                    id = item.id.toString(),
                    title = item.title,
                    overview = item.overview,
                    released = item.releaseDate,
                    rating = item.voteAverage,
                    poster = item.posterPath?.let { getW500(it) },
                    banner = item.backdropPath?.let { getOriginal(it) }
                )
                is TMDb3.Tv -> TvShow(
                    id = item.id.toString(),
                    title = item.name,
                    overview = item.overview,
                    released = item.firstAirDate,
                    rating = item.voteAverage,
                    poster = item.posterPath?.let { getW500(it) },
                    banner = item.backdropPath?.let { getOriginal(it) }
                )
                else -> null
            }
        }

        val topMoviesDef = async { FetchTopRatedMovies(this@ImdbProvider).load() }
        // The two top-rated TV pages are loaded one after the other inside the same async block
        // and joined with page 1 first, so this row holds both pages in order.
        val topTvDef = async { FetchTopRatedTvPage1(this@ImdbProvider).load().results + FetchTopRatedTvPage2(this@ImdbProvider).load().results }
        val nowPlayingDef = async { FetchNowPlayingMovies(this@ImdbProvider).load() }
        val upcomingDef = async { TMDb3.MovieLists.upcoming(language = language).results }
        val trendingDef = async { TMDb3.Trending.all(TMDb3.Params.TimeWindow.WEEK, language).results }

        // Trending is awaited first because its single result feeds two rows, the first and the
        // last.
        val trendingRes = trendingDef.await()
        // Splits trending between the unnamed first row and the last row. For example, 20 results
        // put indices 0 to 4 in this row and indices 5 to 19 in the "Tendencias" row.
        categories.add(Category(name = "", list = trendingRes.safeSubList(0, 5).mapNotNull { it.toAppItem() }))
        
        categories.add(Category(name = "⭐ Mejor Valoradas", list = topMoviesDef.await().mapNotNull { it.toAppItem() }))
        categories.add(Category(name = "📺 Series Aclamadas", list = topTvDef.await().mapNotNull { it.toAppItem() }))
        categories.add(Category(name = "🎬 En Cines Ahora", list = nowPlayingDef.await().mapNotNull { it.toAppItem() }))
        categories.add(Category(name = "📅 Próximos Estrenos", list = upcomingDef.await().mapNotNull { it.toAppItem() }))
        categories.add(Category(name = "🔥 Tendencias de la Semana", list = trendingRes.safeSubList(5, trendingRes.size).mapNotNull { it.toAppItem() }))

        categories
    }

    /**
     * A non-empty query runs a multi search for the given page. An empty query ignores page and
     * returns the genre list instead, so every page of an empty search yields the same genres.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        return if (query.isNotEmpty()) {
            val res = TMDb3.Search.multi(query, language = language, page = page).results
            res.mapNotNull { item ->
                when (item) {
                    is TMDb3.Movie -> Movie(
                        id = item.id.toString(),
                        title = item.title,
                        overview = item.overview,
                        released = item.releaseDate,
                        rating = item.voteAverage,
                        poster = item.posterPath?.let { getW500(it) },
                        banner = item.backdropPath?.let { getOriginal(it) }
                    )
                    is TMDb3.Tv -> TvShow(
                        id = item.id.toString(),
                        title = item.name,
                        overview = item.overview,
                        released = item.firstAirDate,
                        rating = item.voteAverage,
                        poster = item.posterPath?.let { getW500(it) },
                        banner = item.backdropPath?.let { getOriginal(it) }
                    )
                    else -> null
                }
            }
        } else {
            // genres
            val movieGenres = TMDb3.Genres.movieList(language).genres
            // Movie and TV genres are fetched one after the other, not concurrently.
            val tvGenres = TMDb3.Genres.tvList(language).genres
            
            // distinctBy keeps the first entry for each id, and movie genres come first in the
            // concatenation. So when an id appears in both lists, the movie list's name is kept.
            // The merged list is then sorted alphabetically by name.
            val allGenres = (movieGenres + tvGenres).distinctBy { it.id }.sortedBy { it.name }
            allGenres.map {
                Genre(
                    id = it.id.toString(),
                    name = it.name
                )
            }
        }
    }

    /**
     * Maps the top-rated movie page straight to Movie with no type filter, because this endpoint's
     * results are already movies.
     */
    override suspend fun getMovies(page: Int): List<Movie> {
        return TMDb3.MovieLists.topRated(language = language, page = page).results.map { item ->
            Movie(
                id = item.id.toString(),
                title = item.title,
                overview = item.overview,
                released = item.releaseDate,
                rating = item.voteAverage,
                poster = item.posterPath?.let { getW500(it) },
                banner = item.backdropPath?.let { getOriginal(it) }
            )
        }
    }

    /**
     * Works like getMovies but for top-rated TV series, taking the title from name and the release
     * date from firstAirDate.
     */
    override suspend fun getTvShows(page: Int): List<TvShow> {
        return TMDb3.TvSeriesLists.topRated(language = language, page = page).results.map { item ->
            TvShow(
                id = item.id.toString(),
                title = item.name,
                overview = item.overview,
                released = item.firstAirDate,
                rating = item.voteAverage,
                poster = item.posterPath?.let { getW500(it) },
                banner = item.backdropPath?.let { getOriginal(it) }
            )
        }
    }

    /**
     * id.toInt() throws NumberFormatException for a non-numeric id. Credits, recommendations,
     * videos and external ids are all appended to this one details request, so a single call fills
     * the whole page.
     */
    override suspend fun getMovie(id: String): Movie {
        val item = TMDb3.Movies.details(
            movieId = id.toInt(),
            appendToResponse = listOf(
                TMDb3.Params.AppendToResponse.Movie.CREDITS, 
                TMDb3.Params.AppendToResponse.Movie.RECOMMENDATIONS,
                TMDb3.Params.AppendToResponse.Movie.VIDEOS,
                TMDb3.Params.AppendToResponse.Movie.EXTERNAL_IDS
            ),
            language = language
        )

        // Try to get trailer URL from TMDB videos
        val trailerUrl = item.videos?.results
            ?.sortedBy { it.type }
            ?.firstOrNull { it.site == TMDb3.Video.VideoSite.YOUTUBE }
            ?.let { "https://www.youtube.com/watch?v=${it.key}" }

        // The detail poster uses getOriginal instead of the getW500 used in lists. A missing
        // credits or recommendations block becomes an empty list, not null.
        return Movie(
            id = item.id.toString(),
            title = item.title,
            overview = item.overview,
            released = item.releaseDate,
            runtime = item.runtime,
            trailer = trailerUrl,
            rating = item.voteAverage,
            poster = item.posterPath?.let { getOriginal(it) },
            banner = item.backdropPath?.let { getOriginal(it) },
            imdbId = item.externalIds?.imdbId,
            genres = item.genres.map { Genre(it.id.toString(), it.name) },
            cast = item.credits?.cast?.map { person ->
                People(
                    id = person.id.toString(),
                    name = person.name,
                    image = person.profilePath?.let { getW500(it) }
                )
            } ?: emptyList(),
            recommendations = item.recommendations?.results?.mapNotNull { rec ->
                when (rec) {
                    is TMDb3.Movie -> Movie(
                        id = rec.id.toString(),
                        title = rec.title,
                        overview = rec.overview,
                        released = rec.releaseDate,
                        rating = rec.voteAverage,
                        poster = rec.posterPath?.let { getW500(it) },
                        banner = rec.backdropPath?.let { getOriginal(it) }
                    )
                    is TMDb3.Tv -> TvShow(
                        id = rec.id.toString(),
                        title = rec.name,
                        overview = rec.overview,
                        released = rec.firstAirDate,
                        rating = rec.voteAverage,
                        poster = rec.posterPath?.let { getW500(it) },
                        banner = rec.backdropPath?.let { getOriginal(it) }
                    )
                    else -> null
                }
            } ?: emptyList()
        )
    }

    /**
     * Works like getMovie for a series. It also throws NumberFormatException when id is not
     * numeric.
     */
    override suspend fun getTvShow(id: String): TvShow {
        val item = TMDb3.TvSeries.details(
            seriesId = id.toInt(),
            appendToResponse = listOf(
                TMDb3.Params.AppendToResponse.Tv.CREDITS,
                TMDb3.Params.AppendToResponse.Tv.RECOMMENDATIONS,
                TMDb3.Params.AppendToResponse.Tv.VIDEOS,
                TMDb3.Params.AppendToResponse.Tv.EXTERNAL_IDS
            ),
            language = language
        )

        // Try to get trailer URL from TMDB videos
        val trailerUrl = item.videos?.results
            ?.sortedBy { it.type }
            ?.firstOrNull { it.site == TMDb3.Video.VideoSite.YOUTUBE }
            ?.let { "https://www.youtube.com/watch?v=${it.key}" }

        // Each season id joins the series id and the season number with "-". For example, series
        // 1399 season 2 gives "1399-2", which is the format getEpisodesBySeason expects.
        return TvShow(
            id = item.id.toString(),
            title = item.name,
            overview = item.overview,
            released = item.firstAirDate,
            trailer = trailerUrl,
            rating = item.voteAverage,
            poster = item.posterPath?.let { getOriginal(it) },
            banner = item.backdropPath?.let { getOriginal(it) },
            imdbId = item.externalIds?.imdbId,
            seasons = item.seasons.map { season ->
                Season(
                    id = "${item.id}-${season.seasonNumber}",
                    number = season.seasonNumber,
                    title = season.name,
                    poster = season.posterPath?.let { getW500(it) }
                )
            },
            genres = item.genres.map { Genre(it.id.toString(), it.name) },
            cast = item.credits?.cast?.map { person ->
                People(
                    id = person.id.toString(),
                    name = person.name,
                    image = person.profilePath?.let { getW500(it) }
                )
            } ?: emptyList(),
            recommendations = item.recommendations?.results?.mapNotNull { rec ->
                when (rec) {
                    is TMDb3.Movie -> Movie(
                        id = rec.id.toString(),
                        title = rec.title,
                        overview = rec.overview,
                        released = rec.releaseDate,
                        rating = rec.voteAverage,
                        poster = rec.posterPath?.let { getW500(it) },
                        banner = rec.backdropPath?.let { getOriginal(it) }
                    )
                    is TMDb3.Tv -> TvShow(
                        id = rec.id.toString(),
                        title = rec.name,
                        overview = rec.overview,
                        released = rec.firstAirDate,
                        rating = rec.voteAverage,
                        poster = rec.posterPath?.let { getW500(it) },
                        banner = rec.backdropPath?.let { getOriginal(it) }
                    )
                    else -> null
                }
            } ?: emptyList()
        )
    }

    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        // Splits "1399-2" into tvId "1399" and seasonNumber "2". An id with no "-" throws
        // IndexOutOfBoundsException at the second split, and a non-numeric part throws
        // NumberFormatException in the toInt calls below.
        val tvId = seasonId.split("-")[0]
        val seasonNumber = seasonId.split("-")[1]
        val item = TMDb3.TvSeasons.details(
            seriesId = tvId.toInt(), 
            seasonNumber = seasonNumber.toInt(), 
            language = language
        )
        // A null episodes list gives an empty result, and an episode with a null name gets a blank
        // title.
        return item.episodes?.map { ep ->
            Episode(
                id = ep.id.toString(),
                number = ep.episodeNumber,
                title = ep.name ?: "",
                released = ep.airDate,
                poster = ep.stillPath?.let { getW500(it) }
            )
        } ?: emptyList()
    }

    /**
     * Always queries movie discovery, even for an id that came from the TV genre list in search.
     * The returned Genre carries the requested id and page of movies, but not the genre's name.
     */
    override suspend fun getGenre(id: String, page: Int): Genre {
        val results = TMDb3.Discover.movie(
            language = language, 
            page = page, 
            withParams = TMDb3.Params.WithBuilder(id)
        ).results.map { item ->
            Movie(
                id = item.id.toString(),
                title = item.title,
                overview = item.overview,
                released = item.releaseDate,
                rating = item.voteAverage,
                poster = item.posterPath?.let { getW500(it) },
                banner = item.backdropPath?.let { getOriginal(it) }
            )
        }
        return Genre(id, "", results)
    }

    override suspend fun getPeople(id: String, page: Int): People {
        // Combined credits are appended only when page is 1 or lower. For page 2 and later, only
        // the person details are requested. In that case combinedCredits is whatever the response
        // holds, and the filmography falls back to an empty list when it is null.
        val append = if (page > 1) null else TMDb3.Params.AppendToResponse.Person.COMBINED_CREDITS
        val item = TMDb3.People.details(
            personId = id.toInt(),
            appendToResponse = listOfNotNull(append),
            language = language
        )

        return People(
            id = item.id.toString(), 
            name = item.name, 
            image = item.profilePath?.let { getW500(it) },
            biography = item.biography,
            placeOfBirth = item.placeOfBirth,
            birthday = item.birthday,
            deathday = item.deathday,
            filmography = (item.combinedCredits?.cast)
                ?.mapNotNull {
                    // Keeps only movie and TV credits, mapped the same way as the list items
                    // elsewhere. Any other credit type is dropped.
                    when (it) {
                        is TMDb3.Movie -> Movie(
                            id = it.id.toString(),
                            title = it.title,
                            overview = it.overview,
                            released = it.releaseDate,
                            rating = it.voteAverage,
                            poster = it.posterPath?.let { getW500(it) },
                            banner = it.backdropPath?.let { getOriginal(it) }
                        )
                        is TMDb3.Tv -> TvShow(
                            id = it.id.toString(),
                            title = it.name,
                            overview = it.overview,
                            released = it.firstAirDate,
                            rating = it.voteAverage,
                            poster = it.posterPath?.let { getW500(it) },
                            banner = it.backdropPath?.let { getOriginal(it) }
                        )
                        else -> null
                    }
                }?.sortedByDescending {
                    // Orders the filmography by release value, newest first. Kotlin sorts nulls as
                    // smallest, so credits with no release value end up last.
                    when (it) {
                        is Movie -> it.released
                        is TvShow -> it.released
                        else -> null
                    }
                } ?: listOf()
        )
    }

    /**
     * The only servers offered are the trailer servers built by getTrailerServers.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        return getTrailerServers(id, videoType)
    }

    /**
     * Servers from getTrailerServers always have video set, so their own Video is returned. The
     * fallback wraps server.src for any server without one.
     */
    override suspend fun getVideo(server: Video.Server): Video {
        return server.video ?: Video(source = server.src)
    }

    /**
     * Errors are caught here, so the caller gets an empty or partial list instead of an exception.
     */
    private suspend fun getTrailerServers(id: String, videoType: Video.Type): List<Video.Server> {
        val servers = mutableListOf<Video.Server>()
        try {
            // The TMDb id comes from the video type: the movie's own id, or the parent show's id
            // for an episode. If that is not an integer, the id argument is tried. If neither
            // parses, the method returns an empty list without making a request. For an Episode
            // whose tvShow.id is "1399", the series details for 1399 are requested.
            val tmdbId = when (videoType) {
                is Video.Type.Movie -> videoType.id
                is Video.Type.Episode -> videoType.tvShow.id
            }.toIntOrNull() ?: id.toIntOrNull() ?: return emptyList()

            // Only YouTube entries are kept, because every server below is built as a YouTube
            // watch URL from the video key.
            var videos = when (videoType) {
                is Video.Type.Movie -> {
                    TMDb3.Movies.details(movieId = tmdbId, appendToResponse = listOf(TMDb3.Params.AppendToResponse.Movie.VIDEOS), language = language).videos?.results ?: emptyList()
                }
                is Video.Type.Episode -> {
                    TMDb3.TvSeries.details(seriesId = tmdbId, appendToResponse = listOf(TMDb3.Params.AppendToResponse.Tv.VIDEOS), language = language).videos?.results ?: emptyList()
                }
            }.filter { it.site == TMDb3.Video.VideoSite.YOUTUBE }

            // When the configured language has no YouTube videos, the same request is repeated
            // with language "en" and filtered the same way. If that also finds none, the result is
            // an empty list.
            if (videos.isEmpty()) {
                videos = when (videoType) {
                    is Video.Type.Movie -> {
                        TMDb3.Movies.details(movieId = tmdbId, appendToResponse = listOf(TMDb3.Params.AppendToResponse.Movie.VIDEOS), language = "en").videos?.results?.filter { it.site == TMDb3.Video.VideoSite.YOUTUBE } ?: emptyList()
                    }
                    is Video.Type.Episode -> {
                        TMDb3.TvSeries.details(seriesId = tmdbId, appendToResponse = listOf(TMDb3.Params.AppendToResponse.Tv.VIDEOS), language = "en").videos?.results?.filter { it.site == TMDb3.Video.VideoSite.YOUTUBE } ?: emptyList()
                    }
                }
            }

            // Creates one server per video, in API order. Each server's id and src are both the
            // watch URL, and a Video for that URL is attached so getVideo needs no further
            // request.
            videos.forEach { video ->
                val url = "https://www.youtube.com/watch?v=${video.key}"
                // The label shows the video name and its type name, or "Video" when the type is
                // null, for example "▶ Official Trailer (Video)".
                val server = Video.Server(id = url, name = "▶ ${video.name} (${video.type?.name ?: "Video"})", src = url)
                server.video = Video(source = url)
                servers.add(server)
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed. Whatever servers were added before the
            // failure are still returned, which is none if it happened before the loop.
            Log.e("ImdbProvider", "Error fetching trailers: ${e.message}")
        }
        return servers
    }
}
