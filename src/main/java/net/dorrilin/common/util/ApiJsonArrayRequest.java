/*
 * Parses a response body as a JSON array. When wrapObject is set, it instead parses the body as
 * one JSON object and wraps it in a one-element array. Both decoding failures and JSON failures
 * are logged and become a ParseError.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonArrayRequest extends ApiJsonRequest<JSONArray> {
    /**
     * Defaults to false, so the body must be a JSON array unless setWrapObject(true) is called.
     */
    private boolean wrapObject;

    public ApiJsonArrayRequest(VolleyListener<JSONArray> listener) {
        super(listener);
    }

    public ApiJsonArrayRequest(PLUtil.HttpMethod httpMethod, String url, VolleyListener<JSONArray> listener) {
        super(httpMethod, url, listener);
    }

    public ApiJsonArrayRequest(PLUtil.Resource resource, String url, VolleyListener<JSONArray> listener) {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiJsonArrayRequest(PLUtil.HttpMethod httpMethod, PLUtil.Resource resource, String url, VolleyListener<JSONArray> listener) {
        super(httpMethod, resource, url, listener);
    }

    public void setWrapObject(boolean wrapObject) {
        this.wrapObject = wrapObject;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // Starts as an empty string so the JSON error log below can print it even if decoding
        // never finished.
        String jsonString = "";
        try {
            // The charset comes from the Content-Type header and falls back to utf-8 when the
            // header names none.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONArray array;
            // With wrapping, a body of {"id":1} is delivered as [{"id":1}]. A body that is itself
            // an array then fails, because JSONObject rejects it.
            if (wrapObject) {
                JSONObject obj = new JSONObject(jsonString);
                array = new JSONArray().put(obj);
            } else {
                array = new JSONArray(jsonString);
            }
            return Response.success(array, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Raised when the header names a charset that the platform cannot decode.
            PLLog.error("Could not decode response", e);
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // The raw text is included so the malformed payload can be seen in the log.
            PLLog.error("Error parsing json response: " + jsonString, je);
            return Response.error(new ParseError(je));
        }
    }
}
