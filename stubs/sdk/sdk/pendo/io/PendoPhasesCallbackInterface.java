// Stand-in for the Pendo in-app analytics SDK, which no registry here serves: told when a
// session has started (onInitComplete); the stand-in never fails, so onInitFailed is not called.
package sdk.pendo.io;

public interface PendoPhasesCallbackInterface {
    void onInitComplete();

    void onInitFailed();
}
