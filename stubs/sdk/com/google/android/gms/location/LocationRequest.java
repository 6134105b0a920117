// Stand-in for Google Play services' fused location request (Play services is a device app this
// machine lacks): the interval and first-fix wishes that FusedLocationProviderClient hands to the
// platform's LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {

    final long minUpdateIntervalMillis;
    final boolean waitForAccurateLocation;

    private LocationRequest(Builder builder) {
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
        waitForAccurateLocation = builder.waitForAccurateLocation;
    }

    public static final class Builder {
        private long minUpdateIntervalMillis;
        private boolean waitForAccurateLocation = true;

        /** Updates every intervalMillis, and no faster unless setMinUpdateIntervalMillis allows it. */
        public Builder(int priority, long intervalMillis) {
            minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            this.waitForAccurateLocation = waitForAccurateLocation;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
