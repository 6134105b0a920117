/*
 * Sorts entries by straight-line distance in metres from the point given to the constructor.
 * Android's distanceBetween computes the distance again for each pair compared.
 */
package com.sydadex.fastfield.model;

import java.util.Comparator;

/**
 * Orders form list entries by their distance from a point, nearest first; entries without
 * coordinates come last.
 */
public class FormsListLocationComparator<T extends FormsListItem> implements Comparator<T> {

    private final double latitude;
    private final double longitude;

    public FormsListLocationComparator(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int compare(T lhs, T rhs) {
        return Double.compare(distance(lhs), distance(rhs));
    }

    private double distance(T item) {
        Location location = item.getLocation();
        // Double.MAX_VALUE puts entries without a full position after every measured one. Two such
        // entries compare equal.
        if (location == null || location.getLatitude() == null || location.getLongitude() == null) {
            return Double.MAX_VALUE;
        }
        float[] results = new float[1];
        android.location.Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }
}
