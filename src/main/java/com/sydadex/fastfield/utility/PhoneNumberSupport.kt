package com.sydadex.fastfield.utility

import android.content.Context
import android.telephony.TelephonyManager
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.text.Collator
import java.util.Locale

/**
 * Country list, "default country" resolution, example/placeholder rendering,
 * as-you-type formatting, and validation for the phone picker, backed by a
 * [io.michaelrocks.libphonenumber.android.PhoneNumberUtil] instance.
 */
class PhoneNumberSupport(private val util: PhoneNumberUtil) : PhoneNumberGate {

    /** A country entry for the phone picker. [dialCode] is the numeric country calling code (no '+'). */
    data class Country(val regionCode: String, val dialCode: Int, val displayName: String) {
        val dialCodeText: String get() = "+$dialCode"
    }

    /** All supported countries, sorted by localized name; priority regions sit on top. */
    fun countries(locale: Locale = Locale.getDefault()): List<Country> {
        val collator = Collator.getInstance(locale)
        // Sorted with a locale Collator so accented names sort next to their base letters, not
        // after 'Z'.
        val all = util.supportedRegions.map { countryFor(it, locale) }.sortedWith(compareBy(collator) { it.displayName })
        // Priority entries keep PRIORITY_REGIONS order; codes absent from the supported list are
        // dropped, not added.
        val priority = PRIORITY_REGIONS.mapNotNull { r -> all.firstOrNull { it.regionCode == r } }
        // Removes the priority entries so they are not listed twice.
        val rest = all.filter { it.regionCode !in PRIORITY_REGIONS }
        return priority + rest
    }

    fun country(regionCode: String, locale: Locale = Locale.getDefault()): Country =
        countryFor(regionCode.uppercase(Locale.ROOT), locale)

    /**
     * Default region for a fresh phone field: SIM country, else carrier's network
     * country, else locale region, else US.
     */
    fun defaultRegion(context: Context): String {
        val resolved = deviceRegion(context)
        // The device value may be a two-letter code libphonenumber does not support (e.g. a locale
        // region), so it is checked here.
        return if (resolved in util.supportedRegions) resolved else FALLBACK_REGION
    }

    private fun countryFor(region: String, locale: Locale): Country {
        val name = Locale.Builder().setRegion(region).build().getDisplayCountry(locale)
        // When the locale has no name for the region, the name comes back blank or as the code, so
        // the code is shown.
        val display = if (name.isBlank() || name.equals(region, ignoreCase = true)) region else name
        return Country(region, util.getCountryCodeForRegion(region), display)
    }

    /**
     * Formats the region's example mobile number nationally. Blank if the region
     * has no example number.
     */
    fun examplePlaceholder(regionCode: String): String {
        val region = regionCode.uppercase(Locale.ROOT)
        // A region may have no mobile example, in which case this is null and the placeholder is
        // "".
        val example = util.getExampleNumberForType(region, PhoneNumberUtil.PhoneNumberType.MOBILE)
            ?: return ""
        return util.format(example, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
    }

    /**
     * Format [input] as the user types: digits are fed to libphonenumber's
     * [io.michaelrocks.libphonenumber.android.AsYouTypeFormatter] for the selected
     * [regionCode] and the result is returned. Non-digit characters (spaces, dashes,
     * parens, '+') are ignored. A fresh formatter is created on every call, so the
     * whole input is fed each time.
     */
    fun formatAsYouType(regionCode: String, input: String): String {
        val formatter = util.getAsYouTypeFormatter(regionCode.uppercase(Locale.ROOT))
        var formatted = ""
        for (c in input) {
            // inputDigit returns the whole formatted text so far, so only the last result is kept;
            // input with no digits yields "".
            if (c.isDigit()) formatted = formatter.inputDigit(c)
        }
        return formatted
    }

    /** Whether [nationalNumber] parses and is valid for [regionCode]. */
    override fun isValid(regionCode: String, nationalNumber: String): Boolean = try {
        // A '+'-prefixed number parses to its own country, and the next line then rejects it
        // unless it belongs to this region.
        val number = util.parse(nationalNumber, regionCode.uppercase(Locale.ROOT))
        util.isValidNumberForRegion(number, regionCode.uppercase(Locale.ROOT))
    } catch (e: NumberParseException) {
        false
    }

    /** E.164 form of the number, or null if it doesn't parse. */
    override fun toE164(regionCode: String, nationalNumber: String): String? = try {
        // No validity check: any parseable number, even an invalid one, gets an E.164 string.
        val number = util.parse(nationalNumber, regionCode.uppercase(Locale.ROOT))
        util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
    } catch (e: NumberParseException) {
        null
    }

    companion object {
        /** Regions listed first in the country list. */
        val PRIORITY_REGIONS = listOf("US", "CA", "GB", "AU")
        const val FALLBACK_REGION = "US"

        @Volatile private var instance: PhoneNumberSupport? = null

        fun get(context: Context): PhoneNumberSupport =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding the caller's Activity.
                instance ?: PhoneNumberSupport(
                    PhoneNumberUtil.createInstance(context.applicationContext)
                ).also { instance = it }
            }

        /** Best-available two-letter region from SIM -> network -> locale, else "US". */
        fun deviceRegion(context: Context): String {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val candidates = listOf(
                tm?.simCountryIso,
                tm?.networkCountryIso,
                context.resources.configuration.locales[0].country,
            )
            return candidates
                .firstOrNull { !it.isNullOrBlank() && it.length == 2 }
                ?.uppercase(Locale.ROOT)
                ?: FALLBACK_REGION
        }
    }
}
