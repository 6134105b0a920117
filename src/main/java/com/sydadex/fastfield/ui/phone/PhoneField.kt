/*
 * Renders a phone-number input in Compose, made of a single outlined field and a country picker
 * sheet that opens from it. PhoneField keeps no number or region of its own: it strips each edit
 * to at most 15 digits and passes it up, and it shows the current region's flag, dial-code prefix
 * and example placeholder through PhoneNumberSupport. Tapping the flag turns on a local flag that
 * composes CountryPickerBottomSheet. That sheet filters the support's country list as the user
 * types and reports the chosen region code back through onRegionChange. Flag drawables are looked
 * up by name once per region and then served from a file-level cache.
 */
package com.sydadex.fastfield.ui.phone

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.utility.PhoneNumberSupport
import java.util.Locale
import sdk.pendo.io.pendoTag

// MARK: - PhoneField (Compose)

/**
 * The reusable phone composite: a single outlined field with
 * - a tappable leading country selector (flag + chevron) that opens a searchable
 *   country [ModalBottomSheet] picker, placed inside the OutlinedTextField's leading slot,
 * - the selected country's dial code as the field prefix, and
 * - a digits-only national-number input formatted for the region
 *   (masked by [PhoneNumberVisualTransformation]).
 *
 * Stateless: the host owns the region and national number and updates them from the callbacks.
 */
private const val MAX_NATIONAL_DIGITS = 15

/** Default palette for [PhoneField] and its country picker. */
@Composable
fun defaultPhoneFieldColors(): PhoneFieldColors {
    // The colour arguments below are positional, so their order must match the PhoneFieldColors
    // constructor parameters; the accent and muted values each fill more than one of those slots.
    val accent = colorResource(R.color.navigation_bar_dark)
    val text = Color(0xFF1F2933)
    val muted = Color(0xFF8A94A6)
    return PhoneFieldColors(
        Color.White,
        Color(0xFFD0D5DD),
        accent,
        text,
        muted,
        accent,
        muted,
        Color.White,
        text,
        muted,
        Color(0xFFE4E7EC)
    )
}

/**
 * Each raw edit goes through onValueChange, which hands the cleaned digits to the host. The new
 * value returns through nationalNumber, and PhoneNumberVisualTransformation formats it for display
 * without changing the stored digits.
 */
@Composable
fun PhoneField(
    region: String,
    nationalNumber: String,
    onNationalNumberChange: (String) -> Unit,
    onRegionChange: (String) -> Unit,
    support: PhoneNumberSupport,
    colors: PhoneFieldColors,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    val context = LocalContext.current
    // The default locale is read on every composition, so the remember blocks keyed on it
    // recompute when the system locale changes.
    val locale = Locale.getDefault()
    var showCountryPicker by remember { mutableStateOf(false) }

    // Recomputed only when region or locale changes. Its regionCode drives the flag and its
    // dialCodeText fills the prefix.
    val country = remember(region, locale) { support.country(region, locale) }
    // Keyed only on region, so the example number is built once per selected country.
    val placeholder = remember(region) { support.examplePlaceholder(region) }
    // Rebuilt when the region or support instance changes, so digits already entered are
    // reformatted with the new country's pattern right after a selection.
    val visualTransformation = remember(region, support) {
        PhoneNumberVisualTransformation(region, support)
    }

    // Pasting "(555) 123-4567" reaches onValueChange as raw text and leaves as "5551234567". A
    // 20-digit paste keeps only its first 15 digits.
    OutlinedTextField(
        value = nationalNumber,
        onValueChange = { raw ->
            // Digits-only + cap; the visual transformation formats for display.
            val digits = raw.filter { it.isDigit() }.take(MAX_NATIONAL_DIGITS)
            onNationalNumberChange(digits)
        },
        modifier = modifier
            .fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = imeAction),
        keyboardActions = keyboardActions,
        placeholder = {
            Text(
                text = placeholder,
                fontSize = 15.sp
            )
        },
        leadingIcon = {
            CountrySelector(
                context = context,
                region = country.regionCode,
                iconTint = colors.icon,
                enabled = enabled,
                onClick = { showCountryPicker = true }
            )
        },
        prefix = {
            // Dial code of the selected country.
            Text(
                text = country.dialCodeText,
                color = colors.text,
                fontSize = 15.sp
            )
        },
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colors.focusedBorder,
            unfocusedBorderColor = colors.border,
            cursorColor = colors.cursor,
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
            focusedContainerColor = colors.container,
            unfocusedContainerColor = colors.container,
            focusedPlaceholderColor = colors.placeholder,
            unfocusedPlaceholderColor = colors.placeholder,
            focusedPrefixColor = colors.text,
            unfocusedPrefixColor = colors.text
        )
    )

    // The sheet is part of the composition only while the flag is true. A selection reports the
    // region first and then hides the sheet, while a dismiss only hides it and leaves the region
    // unchanged.
    if (showCountryPicker) {
        CountryPickerBottomSheet(
            support = support,
            colors = colors,
            onDismiss = { showCountryPicker = false },
            onSelected = { newRegion ->
                onRegionChange(newRegion)
                showCountryPicker = false
            }
        )
    }
}

// MARK: - Country selector (leading adornment)

@Composable
private fun CountrySelector(
    context: Context,
    region: String,
    iconTint: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // clickable comes before padding in the chain, so the padded area around the flag and chevron
    // also takes taps. When enabled is false the taps are ignored, so the picker cannot open.
    Row(
        modifier = Modifier
            .pendoTag("phone_field_country_selector")
            .clickable(enabled = enabled, onClick = onClick)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Flag (drawable resolved by region; placeholder drawable if absent).
        CountryFlag(context, region)
        // The gap is kept small so the flag and chevron read as one control.
        Spacer(Modifier.width(2.dp))
        Icon(
            painter = painterResource(R.drawable.arrow_drop_down),
            contentDescription = stringResource(R.string.select_country),
            tint = iconTint,
            modifier = Modifier.size(20.dp)
        )
    }
}

/**
 * The box defaults to 28 by 20 dp. Crop scales the drawable to fill that box and cuts off whatever
 * overflows, and the clip then rounds the corners.
 */
@Composable
private fun CountryFlag(context: Context, region: String, width: Int = 28, height: Int = 20) {
    Image(
        painter = painterResource(flagResFor(context, region)),
        contentDescription = null, // decorative
        modifier = Modifier
            .size(width = width.dp, height = height.dp)
            .clip(RoundedCornerShape(3.dp)),
        contentScale = ContentScale.Crop
    )
}

// MARK: - Country picker bottom sheet

/**
 * Searchable country list: a `ModalBottomSheet` with a title bar, a search field, and a
 * LazyColumn of `CountryRow`s. Filters by display name, region code, or dial code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryPickerBottomSheet(
    support: PhoneNumberSupport,
    colors: PhoneFieldColors,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit
) {
    val context = LocalContext.current
    val locale = Locale.getDefault()
    // skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The country list is built once per locale, so display names follow the current language.
    val all = remember(locale) { support.countries(locale) }
    var searchQuery by remember { mutableStateOf("") }
    // Filtering reruns only when the query or the list changes. An empty or all-blank query shows
    // every country.
    val visible = remember(searchQuery, all) {
        val q = searchQuery.trim()
        if (q.isEmpty()) all else {
            // The query "fr" yields folded "fr" and empty digits, so it matches region code FR and
            // any name containing "fr", and the dial-code test is skipped.
            val folded = q.lowercase(Locale.getDefault())
            // Digit-only form of the query so a "+33"-style search matches the dial code.
            val digits = q.removePrefix("+").filter { it.isDigit() }
            // The query "+33" yields digits "33", which matches any dial code whose decimal text
            // contains 33, such as 33 or 233. Name, region code and dial code are combined with
            // OR, so a hit on any one of them keeps the country.
            all.filter { c ->
                c.displayName.lowercase(Locale.getDefault()).contains(folded) ||
                    c.regionCode.lowercase(Locale.ROOT).contains(folded) ||
                    (digits.isNotEmpty() && c.dialCode.toString().contains(digits))
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.sheetBackground,
    ) {
        // Top bar equivalent: centered title + trailing cancel.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
        ) {
            // The title spans the full width and is centred, so it stays centred even though the
            // cancel button overlays its right end.
            Text(
                text = stringResource(R.string.select_country),
                color = colors.sheetText,
                fontSize = 17.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                textAlign = TextAlign.Center
            )
            // Aligned to CenterEnd inside the Box, the button sits on top of the title row instead
            // of pushing the title aside.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .pendoTag("phone_field_country_picker_cancel_button")
            ) {
                // Uses the focused-border colour so the button text matches the accent.
                Text(
                    text = stringResource(R.string.cancel),
                    color = colors.focusedBorder,
                    fontSize = 15.sp
                )
            }
        }

        // Edits here change only the local query, which drives the filter above.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            singleLine = true,
            placeholder = { Text(text = stringResource(R.string.search)) },
            leadingIcon = {
                Icon(
                    painter = painterResource(R.drawable.search),
                    contentDescription = null,
                    tint = colors.sheetMutedText
                )
            },
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.sheetText,
                unfocusedTextColor = colors.sheetText,
                focusedBorderColor = colors.focusedBorder,
                unfocusedBorderColor = colors.border,
                cursorColor = colors.cursor,
                focusedContainerColor = colors.container,
                unfocusedContainerColor = colors.container,
                focusedLeadingIconColor = colors.sheetMutedText,
                unfocusedLeadingIconColor = colors.sheetMutedText,
                focusedPlaceholderColor = colors.sheetMutedText,
                unfocusedPlaceholderColor = colors.sheetMutedText
            )
        )

        // Only the filtered list is shown, and it scrolls within the sheet.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Using the region code as the item key keeps rows stable while filtering, but
            // LazyColumn needs those keys to be unique across the list.
            items(visible, key = { it.regionCode }) { country ->
                CountryRow(context, country, colors) { onSelected(country.regionCode) }
                // A divider is drawn after each row, including the last one.
                HorizontalDivider(color = colors.sheetDivider)
            }
        }
    }
}

/**
 * The row reports a tap through onClick. The sheet supplies that callback with the row's region
 * code, which goes to onSelected.
 */
@Composable
private fun CountryRow(
    context: Context,
    country: PhoneNumberSupport.Country,
    colors: PhoneFieldColors,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pendoTag("phone_field_country_row")
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the same flag helper and default size as the field's selector.
        CountryFlag(context, country.regionCode)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the name take all remaining width, which pushes the dial code to the
        // right edge.
        Text(
            text = country.displayName,
            color = colors.sheetText,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        // Keeps the dial code clear of a long country name.
        Spacer(Modifier.width(12.dp))
        Text(
            text = country.dialCodeText,
            color = colors.sheetMutedText,
            fontSize = 15.sp
        )
    }
}

// MARK: - Flag helpers

/**
 * Resolve the flag drawable for a region code. Returns the resource ID for
 * `flag_<lowercased_region>` if it exists, else a neutral placeholder.
 *
 * Cached per region — the leading-icon composable recomposes often.
 */
private val flagResCache = HashMap<String, Int>()
/**
 * Resolves the drawable by name at runtime, for example region "FR" becomes "flag_fr".
 */
private fun flagResFor(context: Context, region: String): Int {
    // ROOT casing gives "US" and "us" the same cache entry and avoids locale-specific case rules
    // when building the resource name.
    val key = region.lowercase(Locale.ROOT)
    flagResCache[key]?.let { return it }
    // getIdentifier returns 0 when no drawable has that name.
    val id = context.resources.getIdentifier(
        "flag_$key", "drawable", context.packageName
    )
    // The placeholder is cached too, so a region without a flag is looked up by name only once.
    val result = if (id != 0) id else R.drawable.flag_placeholder
    flagResCache[key] = result
    return result
}
