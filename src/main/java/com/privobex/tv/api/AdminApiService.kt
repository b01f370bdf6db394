/*
 * Declares a Retrofit interface whose suspend functions map to the backend's HTTP endpoints: app
 * parameters and version checks, ads, login, registration and password reset, profile edits and
 * avatar upload, media listings, genres, detail and stream lookups, search, ratings, suggestions
 * and device management. Each call returns a retrofit2 Response, so callers must check
 * isSuccessful and the status code themselves instead of catching HTTP errors as exceptions. Most
 * content routes take a code path segment that the caller supplies on every request, because the
 * interface keeps no state. Routes that need a signed-in user take the whole Authorization header
 * value as a parameter, and nothing here adds a scheme prefix to it. Relative paths resolve
 * against the base URL given when Retrofit builds the implementation.
 */
package com.privobex.tv.api

import com.privobex.tv.models.Rating
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface AdminApiService {
    @GET("api/params")
    @Headers("Accept: application/json")
    suspend fun getAppVersion(): Response<ParamsResponse>

    /**
     * The caller's version goes in the current_version query parameter, so the version decision
     * comes back in AppVersionResponse.
     */
    @GET("api/CineMatecaTv/version")
    @Headers("Accept: application/json")
    suspend fun getStreamflixVersion(
        @Query("current_version") currentVersion: String
    ): Response<AppVersionResponse>

    @GET("api/CineMatecaTv/ads")
    @Headers("Accept: application/json")
    suspend fun getAds(): Response<AdsResponse>
    /**
     * The result is a raw ResponseBody with no Accept header and no model conversion, so the
     * caller reads the bytes itself and must close the body.
     */
    @GET("api/CineMatecaTv/ads/vast/{id}")
    suspend fun getVastAd(
        @Path("id") adId: Int
    ): Response<ResponseBody>

    /**
     * This sends the same request with the same result type as getAdminSettings.
     */
    @GET("api/settings/{code}")
    @Headers("Accept: application/json")
    suspend fun getSettings(
        @Path("code") code: String
    ): Response<CinematecaSettingsResponse>

    // --- AUTH ROUTES ---
    @FormUrlEncoded
    @POST("api/login")
    @Headers("Accept: application/json")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<LoginResponse>

    /**
     * Registration decodes into LoginResponse, the same shape that login returns.
     */
    @FormUrlEncoded
    @POST("api/register")
    @Headers("Accept: application/json")
    suspend fun register(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("password") password: String
    ): Response<LoginResponse>

    /**
     * The logout POST carries no body and is identified only by the Authorization header.
     */
    @POST("api/user/logout")
    @Headers("Accept: application/json")
    suspend fun logout(
        @Header("Authorization") token: String
    ): Response<LogoutResponse>

    @GET("api/user")
    @Headers("Accept: application/json")
    suspend fun getAuthenticatedUser(
        @Header("Authorization") token: String
    ): Response<UserProfileData>

    // --- PROFILE ROUTES ---
    @GET("api/profile")
    @Headers("Accept: application/json")
    suspend fun getProfile(
        @Header("Authorization") token: String
    ): Response<UserProfile>

    /**
     * The reply decodes into DeleteResponse, the same acknowledgement type that the reset, avatar,
     * suggestion and device-delete calls use.
     */
    @FormUrlEncoded
    @POST("api/password/email")
    @Headers("Accept: application/json")
    suspend fun forgetPassword(
        @Field("email") email: String
    ): Response<DeleteResponse>

    /**
     * The token here is a form field, not the Authorization header, and the two password fields
     * are sent as given without any check on the client.
     */
    @FormUrlEncoded
    @POST("api/password/reset")
    @Headers("Accept: application/json")
    suspend fun resetPassword(
        @Field("email") email: String,
        @Field("token") token: String,
        @Field("password") password: String,
        @Field("password_confirmation") password_confirmation: String
    ): Response<DeleteResponse>

    /**
     * The request object is serialized as the JSON body by the configured converter, and this
     * route declares no Accept header.
     */
    @PUT("api/account/update")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body request: UpdateProfileRequest
    ): Response<ProfileUpdateResponse>

    /**
     * The annotation carries no part name, so the MultipartBody.Part passed in must already hold
     * its form name and content.
     */
    @Multipart
    @POST("api/user/avatar")
    suspend fun uploadAvatar(
        @Header("Authorization") token: String,
        @Part avatar: MultipartBody.Part
    ): Response<DeleteResponse>

    // --- DATA ROUTES ---
    @GET("api/media/latestcontent/{code}")
    suspend fun getLatestMovies(
        @Path("code") code: String,
        @Query("page") page: Int? = null
    ): Response<CinematecaMediaResponse>

    /**
     * Retrofit leaves out a null query value, so calling with page = null sends no page parameter
     * at all, and the server chooses the page.
     */
    @GET("api/series/recentscontent/{code}")
    suspend fun getRecentSeries(
        @Path("code") code: String,
        @Query("page") page: Int? = null
    ): Response<CinematecaMediaResponse>

    @GET("api/series/newEpisodescontent/{code}")
    suspend fun getRecentEpisodes(
        @Path("code") code: String,
        @Query("page") page: Int? = null
    ): Response<CinematecaMediaResponse>

    @GET("api/animes/recents/{code}")
    suspend fun getRecentAnimes(
        @Path("code") code: String,
        @Query("page") page: Int? = null
    ): Response<CinematecaMediaResponse>

    /**
     * This route has no page parameter, so each call returns one response.
     */
    @GET("api/media/pinnedcontent/{code}")
    suspend fun getPinnedContent(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    @GET("api/media/thisweekcontent/{code}")
    suspend fun getThisWeekContent(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    @GET("api/media/featuredcontent/{code}")
    suspend fun getFeaturedContent(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    @GET("api/media/popularcontent/{code}")
    suspend fun getPopularContent(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    @GET("api/media/previewscontent/{code}")
    suspend fun getPreviewsContent(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    @GET("api/media/trendingcontent/{code}")
    suspend fun getTrendingContent(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    @GET("api/media/recommendedcontent/{code}")
    suspend fun getRecommendedContent(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    // --- TV ROUTES ---
    @GET("api/livetv/latest/{code}")
    suspend fun getLatestLiveTv(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    @GET("api/livetv/featured/{code}")
    suspend fun getFeaturedLiveTv(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    @GET("api/livetv/mostwatched/{code}")
    suspend fun getMostWatchedLiveTv(
        @Path("code") code: String
    ): Response<CinematecaMediaResponse>

    // --- GENRES ROUTES ---
    @GET("api/genres/list/{code}")
    suspend fun getGenresList(
        @Path("code") code: String
    ): Response<CinematecaGenresResponse>

    /**
     * This is the same route and result type as getGenresList.
     */
    @GET("api/genres/list/{code}")
    suspend fun getGenres(
        @Path("code") code: String
    ): Response<CinematecaGenresResponse>

    /**
     * Here page is a required Int, not nullable as on the listing routes, so a page parameter is
     * always sent.
     */
    @GET("api/genres/media/show/{id}/{code}")
    suspend fun getMediaByGenre(
        @Path("id") genreId: String,
        @Path("code") code: String,
        @Query("page") page: Int
    ): Response<CinematecaMediaResponse>

    // --- DETAIL ROUTES ---
    @GET("api/media/detail/{id}/{code}")
    suspend fun getMovieDetail(
        @Path("id") id: String,
        @Path("code") code: String
    ): Response<CinematecaMediaDetailResponse>

    @GET("api/media/videos/{id}/{code}")
    suspend fun getMovieStream(
        @Path("id") id: String,
        @Path("code") code: String
    ): Response<CinematecaStreamResponse>

    @GET("api/series/show/{id}/{code}")
    suspend fun getSeriesDetail(
        @Path("id") id: String,
        @Path("code") code: String
    ): Response<CinematecaMediaDetailResponse>

    /**
     * The season id fills the {id} segment, for example seasonId "12" with code "x" gives
     * api/series/season/12/x.
     */
    @GET("api/series/season/{id}/{code}")
    suspend fun getSeriesEpisodes(
        @Path("id") seasonId: String,
        @Path("code") code: String
    ): Response<CinematecaEpisodesResponse>

    @GET("api/series/episode/{id}/{code}")
    suspend fun getEpisodeStream(
        @Path("id") id: String,
        @Path("code") code: String
    ): Response<CinematecaStreamResponse>

    @GET("api/animes/show/{id}/{code}")
    suspend fun getAnimeDetail(
        @Path("id") id: String,
        @Path("code") code: String
    ): Response<CinematecaMediaDetailResponse>

    @GET("api/animes/season/{id}/{code}")
    suspend fun getAnimeEpisodes(
        @Path("id") seasonId: String,
        @Path("code") code: String
    ): Response<CinematecaEpisodesResponse>

    @GET("api/animes/episode/{id}/{code}")
    suspend fun getEpisodeStreamAnime(
        @Path("id") id: String,
        @Path("code") code: String
    ): Response<CinematecaStreamResponse>

    @GET("api/search/{query}/{code}")
    suspend fun search(
        @Path("query") query: String,
        @Path("code") code: String
    ): Response<CinematecaSearchResponse>

    /**
     * The rating is sent as the Double's text form, for example 4.5 becomes "4.5", and Retrofit
     * leaves a null title or poster out of the form.
     */
    @FormUrlEncoded
    @POST("api/media/addrating")
    suspend fun addRating(
        @Header("Authorization") token: String,
        @Field("media_id") mediaId: String,
        @Field("rating") rating: Double,
        @Field("type") type: String,
        @Field("title") title: String? = null,
        @Field("poster") poster: String? = null
    ): Response<Rating>

    /**
     * This request is identical to getSettings.
     */
    @GET("api/settings/{code}")
    @Headers("Accept: application/json")
    suspend fun getAdminSettings(
        @Path("code") code: String
    ): Response<CinematecaSettingsResponse>

    /**
     * The suggestion is posted without an Authorization header, so only code, title and message
     * identify it.
     */
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("api/suggest/{code}")
    suspend fun sendSuggestion(
        @Path("code") code: String,
        @Field("title") title: String,
        @Field("message") message: String
    ): Response<DeleteResponse>

    @GET("api/CineMatecaTv/devices")
    suspend fun getUserDevices(
        @Header("Authorization") token: String
    ): Response<com.privobex.tv.api.DevicesResponse>

    /**
     * The CreateDeviceRequest is serialized as the JSON body, and the created device comes back as
     * DeviceResponse.
     */
    @POST("api/CineMatecaTv/devices/create")
    suspend fun createDevice(
        @Header("Authorization") token: String,
        @retrofit2.http.Body request: com.privobex.tv.api.CreateDeviceRequest
    ): Response<com.privobex.tv.api.DeviceResponse>

    /**
     * The Int id is inserted into the path, so deleteDevice(token, 7) sends DELETE
     * api/CineMatecaTv/devices/7.
     */
    @DELETE("api/CineMatecaTv/devices/{id}")
    suspend fun deleteDevice(
        @Header("Authorization") token: String,
        @Path("id") deviceId: Int
    ): Response<com.privobex.tv.api.DeleteResponse>
}
