// Stand-in for Google Play services' fused location client (Play services is a device app this
// machine lacks). Fixes come from the platform's LocationManager: the last known fix of its
// enabled providers, a current fix from the most accurate one, and updates from each of them at the
// request's interval. The answers travel in the served play-services-tasks Task.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The enabled providers, most accurate first. */
    private List<String> providers() {
        List<String> enabled = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                enabled.add(provider);
            }
        }
        return enabled;
    }

    private Location lastKnown() {
        Location newest = null;
        for (String provider : providers()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        return newest;
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(lastKnown());
    }

    /** A fresh fix (the platform may answer with a recent one); null when no provider is on, cancelled with the token. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> result = new TaskCompletionSource<>(token);
        List<String> providers = providers();
        if (providers.isEmpty()) {
            result.trySetResult(null);
            return result.getTask();
        }
        CancellationSignal signal = new CancellationSignal();
        token.onCanceledRequested(signal::cancel);
        LocationManagerCompat.getCurrentLocation(manager, providers.get(0), signal, ContextCompat.getMainExecutor(context), result::trySetResult);
        return result.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        listeners.put(callback, listener);
        for (String provider : providers()) {
            manager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper);
        }
        Location last = request.waitForAccurateLocation ? null : lastKnown();
        if (last != null) {
            // not waiting for an accurate fix: the last one comes first
            new Handler(looper).post(() -> {
                if (listeners.get(callback) == listener) {
                    listener.onLocationChanged(last);
                }
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
