/*
 * Volley response and error listener that ties a request's lifetime to a PLActivity. setRequest
 * registers the request with the activity when the context is one, and both onResponse and
 * onErrorResponse call cleanup to unregister it. A constructor taking a Runnable instead runs that
 * Runnable after a non-null response. Subclasses can override the two callbacks. The shared noop
 * instances have no context, so they never touch any activity's request list.
 */
package net.dorrilin.common.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {
    private Runnable successCallback = null;
    protected Request<T> request;

    public final Context context;
    /**
     * These two hooks are stored and settable but are not invoked by the callbacks defined here.
     */
    public Response.Listener<T> preResponseExtra;
    public Response.ErrorListener preErrorExtra;

    public VolleyListener() {
        this.context = null;
    }

    public VolleyListener(Context context) {
        this.context = context;
    }

    public VolleyListener(Runnable successCallback) {
        this.context = null;
        this.successCallback = successCallback;
    }

    public void setPreResponseExtra(Response.Listener<T> listener) {
        this.preResponseExtra = listener;
    }

    public void setPreErrorExtra(Response.ErrorListener listener) {
        this.preErrorExtra = listener;
    }

    public final void cleanup() {
        // Removal happens only when both a PLActivity context and a registered request exist; the
        // null and no-context constructors always skip it.
        if (context != null && request != null && context instanceof PLActivity) {
            ((PLActivity) context).removeVolleyRequest(request);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // nothing to do here except clean up
        cleanup();
    }

    @Override
    public void onResponse(T response) {
        // A null response skips the success callback but still cleans up.
        if (response != null && successCallback != null) {
            successCallback.run();
        }
        cleanup();
    }

    public final void setRequest(Request<T> request) {
        // The request is stored even when there is no activity to register it with, so cleanup can
        // still find it later.
        if (context != null && context instanceof PLActivity) {
            ((PLActivity) context).addVolleyRequest(request);
        }
        this.request = request;
    }

    // Shared instances to be reused as noop parameters
    public static final VolleyListener<JSONArray> jsonArrayNoop = noop();
    public static final VolleyListener<JSONObject> jsonObjectNoop = noop();
    public static final VolleyListener<String> stringNoop = noop();
    public static <T> VolleyListener<T> noop() {
        return new VolleyListener<>();
    }
}
