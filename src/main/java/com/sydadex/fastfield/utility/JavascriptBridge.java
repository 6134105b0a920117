package com.sydadex.fastfield.utility;

import android.util.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs JavaScript functions through Rhino in three ways. setup, execute and teardown share one
 * context and scope across calls. openContext, evaluateWithOpenContext and closeContext share a
 * context but give each script a fresh scope. evaluateScript enters and exits its own context on
 * every call.
 */
public class JavascriptBridge {
    private Context mRhino;
    private ScriptableObject mScope;

    public void setup(String script)
    {
        try {
            // Enter a rhino context
            mRhino = Context.enter();
            // Rhino can only interpret on Android, because generated JVM bytecode cannot be loaded
            // there.
            mRhino.setOptimizationLevel(-1); // interpreted mode
            mRhino.setLanguageVersion(200); // ES6 language version

            // Create an execution scope
            mScope = mRhino.initStandardObjects();

            // Execute the javascript
            mRhino.evaluateString(mScope, script, "script1", 1, null);
        }catch (Exception ex) {
            Utilities.logError("JavascriptBridge", "setup() : Error parsing javascript. " + ex.getMessage());
            Utilities.logError("JavascriptBridge", script);
        }
    }

    /**
     * Needs setup to have run first. Any failure returns null, including a name that is not a
     * function, which makes the cast throw.
     */
    public Object execute(String functionName) {
        Object result = null;
        try {
            // Get the compiled function
            Function func = (Function)mScope.get(functionName, mScope);

            // Call the function
            result = func.call(mRhino, mScope, mScope, new Object[]{});
        } catch (Exception ex) {
            Log.i("JavascriptBridge", ex.getMessage());
        }
        return result;
    }

    /**
     * Balances the Context.enter in setup. Each enter needs one exit on the same thread.
     */
    public void teardown()
    {
        // Exit the Javascript context
        Context.exit();
    }

    public void openContext()
    {
        mRhino = Context.enter(); // Enter a rhino context
        mRhino.setLanguageVersion(200); // ES6 language version
        mRhino.setOptimizationLevel(-1); // interpreted mode
    }

    public void closeContext()
    {
        Context.exit();
        mRhino = null;
    }

    /**
     * Needs openContext first. Each call builds a new scope, so globals from one script are never
     * visible to the next.
     */
    public Object evaluateWithOpenContext(String script, String functionName) {
        Object result = null;
        try {
            // Create an execution scope
            ScriptableObject scope = mRhino.initStandardObjects();

            // Execute the javascript
            mRhino.evaluateString(scope, script, "script1", 1, null);

            // Get the compiled function
            Function func = (Function)scope.get(functionName, scope);

            // Call the function
            result = func.call(mRhino, scope, scope, new Object[]{});

        } catch (Exception ex) {
            Log.i("JavascriptBridge", ex.getMessage());
        }
        return result;
    }

    /**
     * The finally block makes sure the context entered here is exited, even if parsing or the call
     * throws.
     */
    public Object evaluateScript(String script, String functionName)
    {
        Object result = null;

        // Enter a rhino context
        Context rhino = Context.enter();
        rhino.setLanguageVersion(200); // ES6 language version
        rhino.setOptimizationLevel(-1); // interpreted mode

        try {
            // Create an execution scope
            ScriptableObject scope = rhino.initStandardObjects();

            // Execute the javascript
            rhino.evaluateString(scope, script, "script1", 1, null);

            // Get the compiled function
            Function func = (Function)scope.get(functionName, scope);

            // Call the function
            result = func.call(rhino, scope, scope, new Object[]{});

        } catch (Exception ex) {
            Log.i("JavascriptBridge", ex.getMessage());
        } finally {
            Context.exit();
        }

        return result;
    }


}
