package com.sydadex.fastfield.utility;

public class GPS {

    /**
     * This buffer is shared by all callers, which is why convert is synchronized.
     */
    private static StringBuilder sb = new StringBuilder(20);

    /**
     * Returns a reference to North or South depending on the latitude.
     *
     * @param latitude a double that represents latitude
     * @return 'N' if the latitude is >= 0 and 'S' if latitude < 0
     */
    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    /**
     * Returns a reference to East or West depending on the longitude.
     *
     * @param longitude a double that represents longitude
     * @return 'E' if the longitude is >= 0 and 'W' if longitude < 0
     */
    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }

    /**
     * Convert decimal degrees to degrees, minutes and seconds expressed as a
     * three part string.
     *
     * @param decimalDegree a double that represents a latitude or longitude
     *                      value.
     * @return ex: 65/1,1/1,27000/1000,
     */
    public static final synchronized String convert(double decimalDegree) {
        // The sign is dropped here. Use latitudeRef or longitudeRef to record the hemisphere.
        double decimal = Math.abs(decimalDegree);
        int degree = (int) decimal;
        double remainder = decimal * 60 - degree * 60;
        int minute = (int) remainder;

        sb.setLength(0);
        sb.append(degree).append("/1,");
        sb.append(minute).append("/1,");
        // Seconds are truncated, not rounded, to thousandths, so float error can lower the last
        // digit by one. For example, 10.5 gives 10/1,30/1,0/1000,.
        sb.append((int) ((remainder * 60 - minute * 60) * 1000)).append("/1000,");

        return sb.toString();
    }

}
