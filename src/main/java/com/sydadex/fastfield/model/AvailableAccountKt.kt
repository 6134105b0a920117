/*
 * Derives social-login checks from an AvailableAccount's allowsSocial flag and linkedProviders,
 * matching provider names case-insensitively; JvmName fixes the Java class holding these getters.
 */
@file:JvmName("AvailableAccountKt")

package com.sydadex.fastfield.model

val AvailableAccount.canSwitchViaGoogle: Boolean
    get() = allowsSocial && linkedProviders.any { it.equals("google", ignoreCase = true) }

val AvailableAccount.canSwitchViaApple: Boolean
    get() = allowsSocial && linkedProviders.any { it.equals("apple", ignoreCase = true) }

val AvailableAccount.canSwitchViaSocial: Boolean
    get() = canSwitchViaGoogle || canSwitchViaApple

/**
 * For example, allowsSocial false with ["apple"] gives true, while an empty list gives false.
 */
val AvailableAccount.socialWasRevoked: Boolean
    get() = !allowsSocial && linkedProviders.isNotEmpty()
