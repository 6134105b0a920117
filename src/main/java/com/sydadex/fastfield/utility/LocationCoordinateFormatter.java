/*
 * Formats coordinates with exactly seven decimals and US symbols, so the decimal separator is
 * always a dot whatever the device locale. The display form joins latitude and longitude with ", "
 * and the storage form with a bare ",".
 */
package com.sydadex.fastfield.utility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class LocationCoordinateFormatter {
    /**
     * At least one integer digit and always seven decimals: 0.5 becomes "0.5000000".
     */
    private static final String COORDINATE_PATTERN = "0.0000000";

    private LocationCoordinateFormatter() {
    }

    public static String formatCoordinate(double value) {
        DecimalFormat formatter = new DecimalFormat(COORDINATE_PATTERN, DecimalFormatSymbols.getInstance(Locale.US));
        // Rounds a half away from zero instead of using DecimalFormat's default HALF_EVEN.
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        return formatter.format(value);
    }

    public static String formatCoordinates(double latitude, double longitude) {
        return formatCoordinate(latitude) + ", " + formatCoordinate(longitude);
    }

    public static String formatCoordinatesForStorage(double latitude, double longitude) {
        return formatCoordinate(latitude) + "," + formatCoordinate(longitude);
    }
}
