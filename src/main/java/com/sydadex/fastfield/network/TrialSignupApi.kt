/*
 * Declares the Retrofit suspend calls for trial signup: loading the trial environment, signing up
 * by email or social account, and updating team info. Each call takes its target through @Url,
 * which Retrofit resolves against the client's base URL. Each returns Response, so HTTP error
 * codes come back as values instead of exceptions.
 */
package com.sydadex.fastfield.network

import com.sydadex.fastfield.model.SignupRequest
import com.sydadex.fastfield.model.SignupResponse
import com.sydadex.fastfield.model.SocialSignupRequest
import com.sydadex.fastfield.model.TrialEnvironment
import com.sydadex.fastfield.model.UpdateTeamInfoRequest
import com.sydadex.fastfield.model.UpdateTeamInfoResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface TrialSignupApi {

    @GET
    @Headers("Accept: application/json")
    suspend fun getTrialEnvironment(@Url url: String): Response<TrialEnvironment>

    @POST
    @Headers("Accept: application/json")
    suspend fun signupWithEmail(
        @Url url: String,
        @Body request: SignupRequest,
    ): Response<SignupResponse>

    @POST
    @Headers("Accept: application/json")
    suspend fun signupWithSocial(
        @Url url: String,
        @Body request: SocialSignupRequest,
    ): Response<SignupResponse>

    @POST
    @Headers("Accept: application/json")
    suspend fun updateTeamInfo(
        @Url url: String,
        @Header("__RequestVerificationToken") token: String?,
        @Body request: UpdateTeamInfoRequest,
    ): Response<UpdateTeamInfoResponse>
}
