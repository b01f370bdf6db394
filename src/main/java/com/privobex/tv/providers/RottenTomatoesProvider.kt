/*
 * Builds a movie and series catalog from TMDB data through the TMDb3 client and converts TMDB
 * movies, series, genres, people, seasons, episodes and videos into the app's own models. Every
 * TMDb3 call passes the configured language, except the English retry for trailers. getHome starts
 * its row loaders concurrently and then adds the rows in a fixed order. The search, list and
 * detail methods each make one or two TMDb3 calls and map the results. Season ids built by
 * getTvShow are parsed back by getEpisodesBySeason, and playback offers only YouTube trailers,
 * which getServers finds and getVideo returns.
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
import com.privobex.tv.models.Show
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import com.privobex.tv.utils.TMDb3
import com.privobex.tv.utils.TMDb3.Params.SortBy
import com.privobex.tv.utils.TMDb3.Params.WithBuilder
import com.privobex.tv.utils.safeSubList
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.util.Date

/**
 * Proveedor "Rotten Tomatoes": catálogo y tráileres a partir de las APIs de TMDB.
 */
class RottenTomatoesProvider(override val language: String = "es") : Provider {
    override val name = "Rotten Tomatoes"
    override val logo = "https://upload.wikimedia.org/wikipedia/commons/5/5b/Rotten_Tomatoes.svg"
    override val baseUrl = ""

    /**
     * Runs inside coroutineScope, so all loaders run concurrently and the method returns only
     * after every one has finished. If any loader throws, the scope cancels the others and the
     * exception reaches the caller, so no partial home screen is returned.
     */
    override suspend fun getHome(): List<Category> = coroutineScope {
        // Local mapper for mixed result lists. TMDb3.Movie becomes Movie and TMDb3.Tv becomes
        // TvShow, using the w500 size for posters and the original size for banners. Any other
        // type gives null, and the mapNotNull calls below drop those items.
        fun Any.toItem(): AppAdapter.Item? = when (this) {
            is TMDb3.Movie -> Movie(
                id = id.toString(),
                title = title,
                overview = overview,
                released = releaseDate,
                rating = voteAverage,
                poster = posterPath?.let { TMDb3.getW500(it) },
                banner = backdropPath?.let { TMDb3.getOriginal(it) },
            )
            is TMDb3.Tv -> TvShow(
                id = id.toString(),
                title = name,
                overview = overview,
                released = firstAirDate,
                rating = voteAverage,
                poster = posterPath?.let { TMDb3.getW500(it) },
                banner = backdropPath?.let { TMDb3.getOriginal(it) },
            )
            else -> null
        }

        // Row order on screen is the order of the add calls below, not the order in which the
        // loaders finish.
        val categories = mutableListOf<Category>()

        // Each async starts its request at once, so the seven requests overlap. The awaits below
        // only collect the results in row order.
        val certifiedFreshDef = async { certifiedFresh() }
        val freshPicksDef = async { loadFreshPicks() }
        val audienceFavoritesDef = async { audienceFavorites(this@RottenTomatoesProvider) }
        val criticsChoiceTvDef = async { criticsChoiceTv(this@RottenTomatoesProvider) }
        val openingThisWeekDef = async { loadOpeningThisWeek() }
        val comingSoonDef = async { comingSoon() }
        val popularTvDef = async { loadPopularTv() }

        // Audience favorites are split: first 5 go to the unnamed category, the rest to their own row
        val audienceFavorites = audienceFavoritesDef.await()
        // The first row gets no name and takes at most the first five audience favorites. For
        // example, with 20 results this row gets indices 0 to 4.
        categories.add(Category(name = "", list = audienceFavorites.safeSubList(0,5).mapNotNull { it.toItem() }))

        categories.add(Category(name = "\uD83C\uDF45 Certified Fresh", list = certifiedFreshDef.await().mapNotNull { it.toItem() }))
        categories.add(Category(name = "\uD83C\uDFAC Fresh Picks", list = freshPicksDef.await().mapNotNull { it.toItem() }))
        // Starts at index 5 so no title from the unnamed first row appears again here. With 20
        // results, this row shows the remaining 15 titles, indices 5 to 19.
        categories.add(Category(name = "\uD83D\uDC65 Favoritas del Público", list = audienceFavorites.safeSubList(5,audienceFavorites.size).mapNotNull { it.toItem() }))
        categories.add(Category(name = "\uD83D\uDCFA Elección de la Crítica - Series", list = criticsChoiceTvDef.await().mapNotNull { it.toItem() }))
        categories.add(Category(name = "\uD83C\uDFA5 En Cartelera", list = openingThisWeekDef.await().mapNotNull { it.toItem() }))
        categories.add(Category(name = "\uD83D\uDCC5 Próximamente", list = comingSoonDef.await().mapNotNull { it.toItem() }))
        categories.add(Category(name = "\uD83D\uDCCA Series Populares", list = popularTvDef.await().mapNotNull { it.toItem() }))

        categories
    }

    private suspend fun loadCertifiedFresh(): List<TMDb3.MultiItem> = TMDb3.Discover.movie(
        releaseDateLte = MovieAllDate(Date(),1,1),
        voteAverageGte = 9.5, voteCountGte = 5,
        language = language, withGenre = WithBuilder("878"),
        sortBy = SortBy.Movie.RELEASE_DATE_DESC, page = 1
    ).results

    /**
     * Requests five pages of the same discover query concurrently, then flattens them in page
     * order because awaitAll keeps the order of the deferreds.
     */
    private suspend fun loadFreshPicks(): List<TMDb3.MultiItem> = coroutineScope {
        val pages = (1..5).map { p ->
            async {
                // All five requests use the same filters and differ only in page number, so the
                // pages arrive already ordered by average vote, highest first.
                TMDb3.Discover.movie(
                    releaseDateLte = MovieAllDate(Date(),1,1),
                    voteAverageGte = 7.5, voteCountGte = 100,
                    language = language, withGenre = WithBuilder("55","18"),
                    sortBy = SortBy.Movie.VOTE_AVERAGE_DESC, page = p
                ).results
            }
        }.awaitAll().flatten()
        // Skips the first 50 titles of the combined list. If each page holds 20 results, the 100
        // results are reduced to positions 50 to 99.
        pages.safeSubList(50,pages.size)
    }

    private suspend fun loadAudienceFavorites(): List<TMDb3.MultiItem> = TMDb3.Discover.movie(
        releaseDateLte = MovieAllDate(Date(),1,1),
        voteAverageGte = 7.8, voteCountGte = 15000,
        language = language, withoutGenre = WithBuilder("16"),
        sortBy = SortBy.Movie.VOTE_AVERAGE_DESC, page = 1
    ).results

    private suspend fun loadCriticsChoiceTv(): List<TMDb3.MultiItem> = TMDb3.Discover.tv(
        releaseDateLte = TvAllDate(Date(),1),
        voteAverageGte = 8.0, voteCountGte = 50,
        language = language, withoutGenre = WithBuilder("10763", "10764", "10767"),
        sortBy = SortBy.Tv.FIRST_AIR_DATE_DESC
    ).results

    /**
     * Fills the "En Cartelera" row with TV series that are airing today, not with movies. A null
     * timezone is passed on to TMDb3 as is.
     */
    private suspend fun loadOpeningThisWeek(): List<TMDb3.MultiItem> = TMDb3.TvSeriesLists.airingToday(
        timezone = null, language = language
    ).results

    private suspend fun loadComingSoon(): List<TMDb3.MultiItem> = TMDb3.TvSeriesLists.onTheAir(
        timezone = null, language = language
    ).results

    /**
     * No page is given, so the popular series row uses whatever page TMDb3 requests by default.
     */
    private suspend fun loadPopularTv(): List<TMDb3.MultiItem> = TMDb3.TvSeriesLists.popular(
        language = language
    ).results

    /**
     * A non-empty query searches movies, series and people together. An empty query returns the
     * genre list instead, and in that case the page argument is not used.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        if (query.isNotEmpty()) {
            // Only movie and series hits are kept. Every other result type maps to null and is
            // dropped by mapNotNull.
            return TMDb3.Search.multi(
                query = query,
                language = language,
                page = page
            ).results.mapNotNull { item ->
                when (item) {
                    is TMDb3.Movie -> Movie(
                        id = item.id.toString(),
                        title = item.title,
                        overview = item.overview,
                        released = item.releaseDate,
                        rating = item.voteAverage,
                        poster = item.posterPath?.let { TMDb3.getW500(it) },
                        banner = item.backdropPath?.let { TMDb3.getOriginal(it) },
                    )
                    is TMDb3.Tv -> TvShow(
                        id = item.id.toString(),
                        title = item.name,
                        overview = item.overview,
                        released = item.firstAirDate,
                        rating = item.voteAverage,
                        poster = item.posterPath?.let { TMDb3.getW500(it) },
                        banner = item.backdropPath?.let { TMDb3.getOriginal(it) },
                    )
                    else -> null
                }
            }
        } else {
            // Sin búsqueda: géneros de películas y series, sin duplicados
            val genreResponses = listOf(
                TMDb3.Genres.movieList(language),
                TMDb3.Genres.tvList(language)
            )
            // Merges the movie and series genre lists, in that order, and keeps the first entry
            // for each id, so a genre present in both lists appears once under its movie-list
            // name. The result is sorted by numeric id before conversion.
            return genreResponses
                .flatMap { it.genres }
                .distinctBy { it.id }
                .sortedBy { it.id }
                .map { g ->
                    Genre(
                        id = g.id.toString(),
                        name = g.name,
                    )
                }
        }
    }

    /**
     * Maps one page of TMDB's popular movies. Because the list is typed as movies only, every item
     * maps and none are filtered out.
     */
    override suspend fun getMovies(page: Int): List<Movie> {
        return TMDb3.MovieLists.popular(language = language, page = page).results.map { item ->
            Movie(
                id = item.id.toString(),
                title = item.title,
                overview = item.overview,
                released = item.releaseDate,
                rating = item.voteAverage,
                poster = item.posterPath?.let { TMDb3.getW500(it) },
                banner = item.backdropPath?.let { TMDb3.getOriginal(it) },
            )
        }
    }

    /**
     * Same mapping as getMovies, but for popular series. It uses the series name and first air
     * date in place of title and release date.
     */
    override suspend fun getTvShows(page: Int): List<TvShow> {
        return TMDb3.TvSeriesLists.popular(language = language, page = page).results.map { item ->
            TvShow(
                id = item.id.toString(),
                title = item.name,
                overview = item.overview,
                released = item.firstAirDate,
                rating = item.voteAverage,
                poster = item.posterPath?.let { TMDb3.getW500(it) },
                banner = item.backdropPath?.let { TMDb3.getOriginal(it) },
            )
        }
    }

    /**
     * A non-numeric id makes toInt throw. One request fetches the details together with credits,
     * recommendations, videos and external ids.
     */
    override suspend fun getMovie(id: String): Movie {
        val item = TMDb3.Movies.details(
            movieId = id.toInt(),
            appendToResponse = listOf(
                TMDb3.Params.AppendToResponse.Movie.CREDITS,
                TMDb3.Params.AppendToResponse.Movie.RECOMMENDATIONS,
                TMDb3.Params.AppendToResponse.Movie.VIDEOS,
                TMDb3.Params.AppendToResponse.Movie.EXTERNAL_IDS,
            ),
            language = language
        )
        // Unlike the list methods, the detail view uses the original image size for the poster as
        // well as the banner. Absent credits or recommendations become empty lists.
        return Movie(
            id = item.id.toString(),
            title = item.title,
            overview = item.overview,
            released = item.releaseDate,
            runtime = item.runtime,
            trailer = item.videos?.results
                ?.sortedBy { it.type }
                ?.firstOrNull { it.site == TMDb3.Video.VideoSite.YOUTUBE }
                ?.let { "https://www.youtube.com/watch?v=${it.key}" },
            rating = item.voteAverage,
            poster = item.posterPath?.let { TMDb3.getOriginal(it) },
            banner = item.backdropPath?.let { TMDb3.getOriginal(it) },
            imdbId = item.externalIds?.imdbId,
            genres = item.genres.map { Genre(id = it.id.toString(), name = it.name) },
            cast = item.credits?.cast?.map { cast ->
                People(
                    id = cast.id.toString(),
                    name = cast.name,
                    image = cast.profilePath?.let { TMDb3.getW500(it) }
                )
            }.orEmpty(),
            recommendations = item.recommendations?.results?.mapNotNull {
                // Recommendations can mix movies and series. Each one is mapped by its runtime
                // type, and any other type is dropped.
                when(it) {
                    is TMDb3.Movie -> Movie(
                        id = it.id.toString(),
                        title = it.title,
                        overview = it.overview,
                        released = it.releaseDate,
                        rating = it.voteAverage,
                        poster = it.posterPath?.let { path -> TMDb3.getW500(path) },
                        banner = it.backdropPath?.let { path -> TMDb3.getOriginal(path) }
                    )
                    is TMDb3.Tv -> TvShow(
                        id = it.id.toString(),
                        title = it.name,
                        overview = it.overview,
                        released = it.firstAirDate,
                        rating = it.voteAverage,
                        poster = it.posterPath?.let { path -> TMDb3.getW500(path) },
                        banner = it.backdropPath?.let { path -> TMDb3.getOriginal(path) }
                    )
                    else -> null
                }
            }.orEmpty()
        )
    }

    /**
     * Mirrors getMovie for a series, with seasons added. Each season id is the series id and
     * season number joined by a dash, the format that getEpisodesBySeason expects.
     */
    override suspend fun getTvShow(id: String): TvShow {
        val item = TMDb3.TvSeries.details(
            seriesId = id.toInt(),
            appendToResponse = listOf(
                TMDb3.Params.AppendToResponse.Tv.CREDITS,
                TMDb3.Params.AppendToResponse.Tv.RECOMMENDATIONS,
                TMDb3.Params.AppendToResponse.Tv.VIDEOS,
                TMDb3.Params.AppendToResponse.Tv.EXTERNAL_IDS,
            ),
            language = language
        )
        // The trailer is the first YouTube entry after sorting the videos by type. If there are no
        // videos, or none are on YouTube, the trailer stays null.
        return TvShow(
            id = item.id.toString(),
            title = item.name,
            overview = item.overview,
            released = item.firstAirDate,
            trailer = item.videos?.results
                ?.sortedBy { it.type }
                ?.firstOrNull { it.site == TMDb3.Video.VideoSite.YOUTUBE }
                ?.let { "https://www.youtube.com/watch?v=${it.key}" },
            rating = item.voteAverage,
            poster = item.posterPath?.let { TMDb3.getOriginal(it) },
            banner = item.backdropPath?.let { TMDb3.getOriginal(it) },
            imdbId = item.externalIds?.imdbId,
            seasons = item.seasons.map { Season(id = "${item.id}-${it.seasonNumber}", number = it.seasonNumber, title = it.name, poster = it.posterPath?.let { TMDb3.getW500(it) }) },
            genres = item.genres.map { Genre(id = it.id.toString(), name = it.name) },
            cast = item.credits?.cast?.map { cast ->
                People(
                    id = cast.id.toString(),
                    name = cast.name,
                    image = cast.profilePath?.let { TMDb3.getW500(it) }
                )
            }.orEmpty(),
            recommendations = item.recommendations?.results?.mapNotNull {
                // Uses the same movie and series mapping as the recommendations in getMovie.
                when(it) {
                    is TMDb3.Movie -> Movie(
                        id = it.id.toString(),
                        title = it.title,
                        overview = it.overview,
                        released = it.releaseDate,
                        rating = it.voteAverage,
                        poster = it.posterPath?.let { path -> TMDb3.getW500(path) },
                        banner = it.backdropPath?.let { path -> TMDb3.getOriginal(path) }
                    )
                    is TMDb3.Tv -> TvShow(
                        id = it.id.toString(),
                        title = it.name,
                        overview = it.overview,
                        released = it.firstAirDate,
                        rating = it.voteAverage,
                        poster = it.posterPath?.let { path -> TMDb3.getW500(path) },
                        banner = it.backdropPath?.let { path -> TMDb3.getOriginal(path) }
                    )
                    else -> null
                }
            }.orEmpty()
        )
    }

    /**
     * Takes a season id made by getTvShow. For example, "1399-2" means series 1399, season 2.
     */
    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        // The id must contain a dash. Without one, the split yields a single part and parts[1]
        // throws.
        val parts = seasonId.split("-")
        val idTmdb = parts[0]
        val seasonNumber = parts[1]
        // Episodes with no name get a blank title. A response with no episode list returns an
        // empty list.
        return TMDb3.TvSeasons.details(idTmdb.toInt(), seasonNumber.toInt(), language = language).episodes?.map {
            Episode(
                id = it.id.toString(),
                number = it.episodeNumber,
                title = it.name ?: "",
                released = it.airDate,
                poster = it.stillPath?.let { TMDb3.getW500(it) }
            )
        } ?: emptyList()
    }

    /**
     * Treats the given id as a genre filter for a discover query on movies only, so series in that
     * genre are never returned.
     */
    override suspend fun getGenre(id: String, page: Int): Genre {
        val results = TMDb3.Discover.movie(
            withBuilder = WithBuilder(id),
            language = language,
            page = page
        ).results

        return Genre(
            id = id,
            name = "",
            shows = results.map { movie ->
                Movie(
                    id = movie.id.toString(),
                    title = movie.title,
                    overview = movie.overview,
                    released = movie.releaseDate,
                    rating = movie.voteAverage,
                    poster = movie.posterPath?.let { TMDb3.getW500(it) },
                    banner = movie.backdropPath?.let { TMDb3.getOriginal(it) },
                )
            }
        )
    }

    /**
     * Combined credits are requested only for page 1. On later pages combinedCredits is absent and
     * the filmography comes back empty, so credits are not repeated when the person screen loads
     * more pages.
     */
    override suspend fun getPeople(id: String, page: Int): People {
        val item = TMDb3.People.details(
            personId = id.toInt(),
            appendToResponse = listOfNotNull(
                if(page > 1) null
                else TMDb3.Params.AppendToResponse.Person.COMBINED_CREDITS
            ),
            language = language
        )
        // The filmography keeps only movie and series credits, sorted by rating from highest to
        // lowest.
        return People(
            id = item.id.toString(),
            name = item.name,
            image = item.profilePath?.let { TMDb3.getW500(it) },
            biography = item.biography,
            placeOfBirth = item.placeOfBirth,
            birthday = item.birthday,
            deathday = item.deathday,
            filmography = item.combinedCredits?.cast?.mapNotNull {
                // The explicit Show? type lets both branches and the null case share one return
                // type for mapNotNull.
                val show: Show? = when (it) {
                    is TMDb3.Movie -> Movie(
                        id = it.id.toString(),
                        title = it.title,
                        overview = it.overview,
                        released = it.releaseDate,
                        rating = it.voteAverage,
                        poster = it.posterPath?.let { TMDb3.getW500(it) },
                        banner = it.backdropPath?.let { TMDb3.getOriginal(it) },
                    )
                    is TMDb3.Tv -> TvShow(
                        id = it.id.toString(),
                        title = it.name,
                        overview = it.overview,
                        released = it.firstAirDate,
                        rating = it.voteAverage,
                        poster = it.posterPath?.let { TMDb3.getW500(it) },
                        banner = it.backdropPath?.let { TMDb3.getOriginal(it) },
                    )
                    else -> null
                }
                show
            }?.sortedByDescending { it.rating }.orEmpty()
        )
    }

    /**
     * The only sources offered are trailers, so this method delegates to the trailer lookup.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        return getTrailerServers(id, videoType)
    }

    /**
     * Servers built by getTrailerServers already carry their video. The fallback builds a video
     * from the server's source for servers that have none.
     */
    override suspend fun getVideo(server: Video.Server): Video {
        return server.video ?:
        Video(source = server.src)

    }

    /**
     * Catches every exception from the lookup and only logs it, so a network or parse failure
     * yields an empty list rather than an error for the caller.
     */
    private suspend fun getTrailerServers(id: String, videoType: Video.Type): List<Video.Server> {
        val servers = mutableListOf<Video.Server>()
        try {
            // An episode resolves to its series id, because trailers are looked up per series, not
            // per episode.
            val targetId = when (videoType) {
                is Video.Type.Movie -> videoType.id
                is Video.Type.Episode -> videoType.tvShow.id
            }
            // Prefers the id from videoType and falls back to the id argument. If neither parses
            // as an integer, it returns an empty list without making any request.
            val tmdbId = targetId.toIntOrNull() ?: id.toIntOrNull() ?: return emptyList()
            var videos = when (videoType) {
                is Video.Type.Movie -> {
                    val movie = TMDb3.Movies.details(tmdbId, listOf(TMDb3.Params.AppendToResponse.Movie.VIDEOS), language)
                    movie.videos?.results.orEmpty()
                }
                is Video.Type.Episode -> {
                    val tv = TMDb3.TvSeries.details(tmdbId, listOf(TMDb3.Params.AppendToResponse.Tv.VIDEOS), language)
                    tv.videos?.results.orEmpty()
                }
            }

            // Only YouTube entries become servers, because every server URL below is a YouTube
            // watch link.
            var youtubeVideos = videos.filter { it.site == TMDb3.Video.VideoSite.YOUTUBE }

            // Makes a second request in English only when the first response held no YouTube
            // videos, so a search can cost at most two requests.
            if (youtubeVideos.isEmpty()) {
                // Sin vídeos de YouTube en el idioma actual: reintentar en inglés
                videos = when (videoType) {
                    is Video.Type.Movie -> {
                        val movie = TMDb3.Movies.details(tmdbId, listOf(TMDb3.Params.AppendToResponse.Movie.VIDEOS), "en")
                        movie.videos?.results.orEmpty()
                    }
                    is Video.Type.Episode -> {
                        val tv = TMDb3.TvSeries.details(tmdbId, listOf(TMDb3.Params.AppendToResponse.Tv.VIDEOS), "en")
                        tv.videos?.results.orEmpty()
                    }
                }
                youtubeVideos = videos.filter { it.site == TMDb3.Video.VideoSite.YOUTUBE }
            }

            // Each YouTube video becomes one server, with the watch URL serving as both its id and
            // its source.
            youtubeVideos.forEach { vid ->
                val url = "https://www.youtube.com/watch?v=${vid.key}"
                // Videos without a type are labelled "Video" in the server name.
                val typeLabel = vid.type?.name ?: "Video"
                val server = Video.Server(
                    id = url,
                    name = "\uD83C\uDF45 ${vid.name} ($typeLabel)",
                    src = url,
                )
                // Attaches the video now so that getVideo can return it directly without another
                // lookup.
                server.video = Video(source = url)
                servers.add(server)
            }
        } catch (e: Exception) {
            // Servers added before the exception are still returned below.
            Log.e("RottenTomatoesProvider", "Error fetching trailers: ${e.message}")
        }
        return servers
    }
}
