/*
 * Declares the suspend operations of the signup flow. These fetch the trial environment, create an
 * account by email and password or by Firebase ID token, open a portal session in the same two
 * ways, and update team info. Each reports its outcome through a sealed result type.
 */
package com.sydadex.fastfield.data

interface SignupDataSource {
    suspend fun fetchTrialEnvironment(): SignupPreflightResult
    suspend fun signup(
        apiBaseUrl: String,
        email: String,
        name: String,
        phone: String?,
        password: String,
    ): SignupResult

    suspend fun establishPortalSession(
        apiBaseUrl: String,
        email: String,
        password: String,
    ): PortalHandoffResult

    suspend fun signupWithSocial(
        apiBaseUrl: String,
        firebaseIdToken: String,
    ): SignupResult

    suspend fun establishPortalSessionWithFirebase(
        apiBaseUrl: String,
        firebaseIdToken: String,
    ): PortalHandoffResult

    /**
     * The antiforgery token can be the one carried by SignupResult.Success, and both it and the
     * user estimate may be null.
     */
    suspend fun updateTeamInfo(
        apiBaseUrl: String,
        companyName: String,
        estimatedNumberOfUsers: String?,
        antiforgeryToken: String?,
    ): TeamInfoResult
}
