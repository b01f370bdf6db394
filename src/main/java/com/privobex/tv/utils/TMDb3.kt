/*
 * Each route group calls service(), which either builds a Retrofit Service for the current base
 * URL or returns the one kept from the last call. TMDb's JSON is parsed by a single Gson set up
 * for snake_case names. Lists and details that mix movies, shows and people are read as MultiItem,
 * which a custom deserializer turns into the concrete class by media_type. The Params types become
 * path or query strings: enum names are lowercased, genre id lists are comma-joined and sort
 * orders are sent as their value.
 */
package com.privobex.tv.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.annotations.SerializedName
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Client of the TMDb v3 web API, grouped as its routes are. A base URL saved in
 * UserPreferences.tmdbApiUrl wins over the public one; the service is rebuilt when it changes.
 * Images are full URLs on TMDb's image host.
 */
object TMDb3 {

    private const val DEFAULT_BASE_URL = "https://api.themoviedb.org/3/"
    private const val IMAGE_URL = "https://image.tmdb.org/t/p/"

    /**
     * path must start with a slash, as TMDb's image paths do: "/x.jpg" gives IMAGE_URL followed by
     * "w500/x.jpg".
     */
    fun getW500(path: String): String = "${IMAGE_URL}w500$path"

    fun getOriginal(path: String): String = "${IMAGE_URL}original$path"

    internal interface Service {
        @GET("movie/{list}")
        suspend fun movieList(@Path("list") list: String, @Query("language") language: String?, @Query("page") page: Int): PageResult<Movie>

        @GET("tv/{list}")
        suspend fun tvList(@Path("list") list: String, @Query("timezone") timezone: String?, @Query("language") language: String?, @Query("page") page: Int): PageResult<Tv>

        @GET("trending/all/{window}")
        suspend fun trending(@Path("window") window: String, @Query("language") language: String?, @Query("page") page: Int): PageResult<MultiItem>

        @GET("search/multi")
        suspend fun searchMulti(@Query("query") query: String, @Query("language") language: String?, @Query("page") page: Int): PageResult<MultiItem>

        @GET("genre/{type}/list")
        suspend fun genres(@Path("type") type: String, @Query("language") language: String?): GenreList

        @GET("discover/movie")
        suspend fun discoverMovie(@QueryMap query: Map<String, String>): PageResult<Movie>

        @GET("discover/tv")
        suspend fun discoverTv(@QueryMap query: Map<String, String>): PageResult<Tv>

        @GET("movie/{id}")
        suspend fun movie(@Path("id") id: Int, @Query("append_to_response") append: String?, @Query("language") language: String?): MovieDetails

        @GET("tv/{id}")
        suspend fun tv(@Path("id") id: Int, @Query("append_to_response") append: String?, @Query("language") language: String?): TvDetails

        @GET("tv/{id}/season/{season}")
        suspend fun season(@Path("id") id: Int, @Path("season") season: Int, @Query("language") language: String?): SeasonDetails

        @GET("person/{id}")
        suspend fun person(@Path("id") id: Int, @Query("append_to_response") append: String?, @Query("language") language: String?): PersonDetails
    }

    // Trending, search, recommendations and credits mix kinds; media_type tells which one each is.
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(MultiItem::class.java, JsonDeserializer { json, _, context ->
            val kind = when (json.asJsonObject["media_type"]?.asString) {
                "movie" -> Movie::class.java
                "tv" -> Tv::class.java
                else -> Person::class.java
            }
            // Passing the concrete class makes Gson use its reflective adapter rather than coming
            // back to this one. Any media_type other than movie or tv, even a missing one, yields
            // a Person.
            context.deserialize<MultiItem>(json, kind)
        })
        .create()

    /**
     * builtFor is the URL that current was built for; both change together under the lock of
     * service().
     */
    private var builtFor: String? = null
    private var current: Service? = null

    /**
     * Synchronized so that two callers never build at once and always see current and builtFor
     * agree.
     */
    @Synchronized
    private fun service(): Service {
        // Retrofit's baseUrl requires a trailing slash, so a saved URL must end in one or building
        // throws.
        val url = UserPreferences.tmdbApiUrl ?: DEFAULT_BASE_URL
        current?.takeIf { builtFor == url }?.let { return it }
        return Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(Service::class.java)
            .also {
                current = it
                builtFor = url
            }
    }

    /**
     * Enum names are lowercased and joined: [CREDITS, EXTERNAL_IDS] gives "credits,external_ids".
     * An empty list gives null, so no append_to_response is sent.
     */
    private fun append(values: List<Enum<*>>) = values.joinToString(",") { it.name.lowercase() }.ifEmpty { null }

    /**
     * Each call fetches one page of one of TMDb's named movie lists; page defaults to the first.
     */
    object MovieLists {
        suspend fun topRated(language: String? = null, page: Int = 1) = service().movieList("top_rated", language, page)
        suspend fun popular(language: String? = null, page: Int = 1) = service().movieList("popular", language, page)
        suspend fun nowPlaying(language: String? = null, page: Int = 1) = service().movieList("now_playing", language, page)
        suspend fun upcoming(language: String? = null, page: Int = 1) = service().movieList("upcoming", language, page)
    }

    object TvSeriesLists {
        /**
         * These two lists take no timezone, so passing null leaves it out of the query.
         */
        suspend fun topRated(language: String? = null, page: Int = 1) = service().tvList("top_rated", null, language, page)
        suspend fun popular(language: String? = null, page: Int = 1) = service().tvList("popular", null, language, page)
        suspend fun airingToday(timezone: String? = null, language: String? = null, page: Int = 1) =
            service().tvList("airing_today", timezone, language, page)
        suspend fun onTheAir(timezone: String? = null, language: String? = null, page: Int = 1) =
            service().tvList("on_the_air", timezone, language, page)
    }

    object Trending {
        /**
         * DAY and WEEK become the path segments "day" and "week".
         */
        suspend fun all(timeWindow: Params.TimeWindow, language: String? = null, page: Int = 1) =
            service().trending(timeWindow.name.lowercase(), language, page)
    }

    /**
     * The results hold movies, shows and people together, so callers filter them by class.
     */
    object Search {
        suspend fun multi(query: String, language: String? = null, page: Int = 1) = service().searchMulti(query, language, page)
    }

    object Genres {
        suspend fun movieList(language: String? = null) = service().genres("movie", language)
        suspend fun tvList(language: String? = null) = service().genres("tv", language)
    }

    /**
     * Builds the query maps for the discover routes. with_genres takes withGenre, else
     * withBuilder, else withParams; vote_count.gte takes voteCountGte, else the range's min.
     */
    object Discover {
        /** withParams, withBuilder and withGenre all name the genres a movie must have. */
        suspend fun movie(
            language: String? = null,
            page: Int = 1,
            sortBy: Params.SortBy.Movie? = null,
            range: Params.Range? = null,
            withParams: Params.WithBuilder? = null,
            withBuilder: Params.WithBuilder? = null,
            withGenre: Params.WithBuilder? = null,
            withoutGenre: Params.WithBuilder? = null,
            releaseDateLte: String? = null,
            voteAverageGte: Double? = null,
            voteCountGte: Int? = null,
        ) = service().discoverMovie(query(
            "language" to language, "page" to page, "sort_by" to sortBy?.value,
            "with_genres" to (withGenre ?: withBuilder ?: withParams), "without_genres" to withoutGenre,
            "primary_release_date.lte" to releaseDateLte, "vote_average.gte" to voteAverageGte,
            "vote_count.gte" to (voteCountGte ?: range?.min),
        ))

        /**
         * Shows can only be filtered by excluded genres here, and releaseDateLte is sent as
         * first_air_date.lte.
         */
        suspend fun tv(
            language: String? = null,
            page: Int = 1,
            sortBy: Params.SortBy.Tv? = null,
            withoutGenre: Params.WithBuilder? = null,
            releaseDateLte: String? = null,
            voteAverageGte: Double? = null,
            voteCountGte: Int? = null,
        ) = service().discoverTv(query(
            "language" to language, "page" to page, "sort_by" to sortBy?.value, "without_genres" to withoutGenre,
            "first_air_date.lte" to releaseDateLte, "vote_average.gte" to voteAverageGte, "vote_count.gte" to voteCountGte,
        ))

        /**
         * Null values are dropped and the rest turned into strings: page 2 gives "2", 7.5 gives
         * "7.5" and a WithBuilder gives its comma list.
         */
        private fun query(vararg pairs: Pair<String, Any?>) =
            pairs.mapNotNull { (key, value) -> value?.let { key to it.toString() } }.toMap()
    }

    object Movies {
        /**
         * appendToResponse adds the listed parts to the same response and fills the matching
         * nullable fields of MovieDetails; with an empty list they stay null.
         */
        suspend fun details(movieId: Int, appendToResponse: List<Params.AppendToResponse.Movie> = emptyList(), language: String? = null) =
            service().movie(movieId, append(appendToResponse), language)
    }

    object TvSeries {
        suspend fun details(seriesId: Int, appendToResponse: List<Params.AppendToResponse.Tv> = emptyList(), language: String? = null) =
            service().tv(seriesId, append(appendToResponse), language)
    }

    object TvSeasons {
        /**
         * Fetches one season's episode list; this route takes no append parts.
         */
        suspend fun details(seriesId: Int, seasonNumber: Int, language: String? = null) =
            service().season(seriesId, seasonNumber, language)
    }

    object People {
        /**
         * COMBINED_CREDITS fills combinedCredits with movies and shows, read as MultiItem.
         */
        suspend fun details(personId: Int, appendToResponse: List<Params.AppendToResponse.Person> = emptyList(), language: String? = null) =
            service().person(personId, append(appendToResponse), language)
    }

    object Params {
        enum class TimeWindow { DAY, WEEK }

        /** Genre ids for a with/without filter; TMDb reads the comma-joined list as "all of them". */
        class WithBuilder(vararg val ids: String) {
            /**
             * WithBuilder("1", "2") prints as "1,2", which is the form the query map sends.
             */
            override fun toString() = ids.joinToString(",")
        }

        /** The fewest votes a title must have. */
        class Range(val min: Int)

        object SortBy {
            /**
             * value is the exact sort_by string; the enum name itself is never sent.
             */
            enum class Movie(val value: String) {
                VOTE_AVERAGE_DESC("vote_average.desc"),
                RELEASE_DATE_DESC("primary_release_date.desc"),
            }

            enum class Tv(val value: String) { FIRST_AIR_DATE_DESC("first_air_date.desc") }
        }

        object AppendToResponse {
            /**
             * These names must match TMDb's append part names once lowercased.
             */
            enum class Movie { CREDITS, RECOMMENDATIONS, VIDEOS, EXTERNAL_IDS }
            enum class Tv { CREDITS, RECOMMENDATIONS, VIDEOS, EXTERNAL_IDS }
            enum class Person { COMBINED_CREDITS }
        }
    }

    /**
     * Only results is read from a page; Gson skips the other page fields in the JSON.
     */
    class PageResult<T>(val results: List<T>)

    /**
     * Gson cannot build an interface, so every MultiItem goes through the media_type deserializer.
     * A new kind needs both a class here and a branch there.
     */
    sealed interface MultiItem

    /**
     * Fields bind to snake_case keys through the naming policy: releaseDate to release_date,
     * posterPath to poster_path.
     */
    class Movie(
        val id: Int,
        val title: String,
        val overview: String?,
        val releaseDate: String?,
        val voteAverage: Double?,
        val posterPath: String?,
        val backdropPath: String?,
    ) : MultiItem

    class Tv(
        val id: Int,
        val name: String,
        val overview: String?,
        val firstAirDate: String?,
        val voteAverage: Double?,
        val posterPath: String?,
        val backdropPath: String?,
    ) : MultiItem

    /**
     * People carry only id and name; every other field in the JSON is skipped.
     */
    class Person(val id: Int, val name: String) : MultiItem

    class Genre(val id: Int, val name: String)

    class GenreList(val genres: List<Genre>)

    class Video(val key: String, val name: String, val site: VideoSite?, val type: Type?, val publishedAt: String?) {
        enum class VideoSite {
            @SerializedName("YouTube") YOUTUBE,
            @SerializedName("Vimeo") VIMEO,
        }

        /** In the order a trailer is picked. */
        enum class Type {
            @SerializedName("Trailer") TRAILER,
            @SerializedName("Teaser") TEASER,
            @SerializedName("Clip") CLIP,
            @SerializedName("Featurette") FEATURETTE,
            @SerializedName("Behind the Scenes") BEHIND_THE_SCENES,
            @SerializedName("Bloopers") BLOOPERS,
            @SerializedName("Opening Credits") OPENING_CREDITS,
        }
    }

    class Videos(val results: List<Video>)

    /**
     * imdbId binds to imdb_id.
     */
    class ExternalIds(val imdbId: String?)

    class Cast(val id: Int, val name: String, val profilePath: String?)

    /**
     * cast holds Cast for movie and show credits, and MultiItem for a person's combined credits,
     * so each of those entries goes through the custom deserializer.
     */
    class Credits<T>(val cast: List<T>)

    /**
     * credits, recommendations, videos and externalIds are filled only when they are requested
     * through append_to_response.
     */
    class MovieDetails(
        val id: Int,
        val title: String,
        val overview: String?,
        val releaseDate: String?,
        val runtime: Int?,
        val voteAverage: Double?,
        val posterPath: String?,
        val backdropPath: String?,
        val genres: List<Genre>,
        val credits: Credits<Cast>?,
        val recommendations: PageResult<MultiItem>?,
        val videos: Videos?,
        val externalIds: ExternalIds?,
    )

    class Season(val seasonNumber: Int, val name: String, val posterPath: String?)

    class TvDetails(
        val id: Int,
        val name: String,
        val overview: String?,
        val firstAirDate: String?,
        val voteAverage: Double?,
        val posterPath: String?,
        val backdropPath: String?,
        val genres: List<Genre>,
        val seasons: List<Season>,
        val credits: Credits<Cast>?,
        val recommendations: PageResult<MultiItem>?,
        val videos: Videos?,
        val externalIds: ExternalIds?,
    )

    class Episode(val id: Int, val episodeNumber: Int, val name: String?, val airDate: String?, val stillPath: String?)

    /**
     * episodes is nullable, so callers must handle a season without a list.
     */
    class SeasonDetails(val episodes: List<Episode>?)

    /**
     * combinedCredits arrives only when AppendToResponse.Person.COMBINED_CREDITS is requested.
     */
    class PersonDetails(
        val id: Int,
        val name: String,
        val profilePath: String?,
        val biography: String?,
        val placeOfBirth: String?,
        val birthday: String?,
        val deathday: String?,
        val combinedCredits: Credits<MultiItem>?,
    )
}
