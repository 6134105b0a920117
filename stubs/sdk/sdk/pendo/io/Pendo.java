// Stand-in for the Pendo in-app analytics SDK, which no registry here serves: every call is
// recorded in a small in-memory list (the newest MAX_RECORDED) and sent nowhere.
package sdk.pendo.io;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pendo {

    private static final int MAX_RECORDED = 200;
    private static final List<String> recorded = new ArrayList<>();
    private static PendoPhasesCallbackInterface callback;

    private Pendo() {
    }

    // options is passed through unread.
    public static void setup(Context context, String appKey, Object options, PendoPhasesCallbackInterface phasesCallback) {
        callback = phasesCallback;
        record("setup");
    }

    public static void startSession(String visitorId, String accountId, Map<String, Object> visitorData,
            Map<String, Object> accountData) {
        record("startSession " + visitorId + " " + accountId);
        if (callback != null) {
            callback.onInitComplete();
        }
    }

    public static void track(String eventName, Map<String, Object> properties) {
        record("track " + eventName + " " + properties);
    }

    public static void endSession() {
        record("endSession");
    }

    public static void screenContentChanged() {
        record("screenContentChanged");
    }

    // The calls recorded so far, oldest first.
    public static synchronized List<String> getRecordedCalls() {
        return new ArrayList<>(recorded);
    }

    private static synchronized void record(String call) {
        if (recorded.size() == MAX_RECORDED) {
            recorded.remove(0);
        }
        recorded.add(call);
    }
}
