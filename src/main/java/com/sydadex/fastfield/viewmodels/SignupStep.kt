package com.sydadex.fastfield.viewmodels

/** Which step of the signup flow the screen is showing. */
enum class SignupStep { EMAIL, DETAILS, TEAM, LOADING }
