package com.sydadex.fastfield.ui.login

/** Social sign-in providers. */
enum class SocialProvider { GOOGLE, APPLE }
