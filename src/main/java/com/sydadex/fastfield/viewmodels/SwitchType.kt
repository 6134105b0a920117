package com.sydadex.fastfield.viewmodels

/**
 * Switch type of an account, parsed from its lowercase wire value so call sites
 * can `when (...)` without juggling raw strings.
 *
 * `password` and `credentials` are aliases; both map to [PASSWORD].
 */
enum class SwitchType {
    PASSWORD,
    QB_SSO,
    SAML_SSO,
    GUEST,

    /** Missing or unknown wire value. */
    UNKNOWN;

    companion object {
        /**
         * Keys are lowercase because fromWire lowercases its input before lookup.
         */
        private val wireMap = mapOf(
            "password" to PASSWORD,
            "credentials" to PASSWORD,
            "qb-sso" to QB_SSO,
            "saml-sso" to SAML_SSO,
            "guest" to GUEST
        )

        fun fromWire(value: String?): SwitchType {
            if (value == null) return UNKNOWN
            // Matching ignores case, so "Guest" gives GUEST; any unlisted value gives UNKNOWN and
            // never throws.
            return wireMap[value.lowercase()] ?: UNKNOWN
        }
    }
}
