/*
 * Decodes a response body with its declared charset and parses it as a single JSON object. The
 * object goes to the listener along with Volley cache metadata. An undecodable charset or
 * malformed JSON is logged and returned as a ParseError, so it reaches the listener's error path.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonObjectRequest extends ApiJsonRequest<JSONObject> {

    public ApiJsonObjectRequest(VolleyListener<JSONObject> listener) {
        super(listener);
    }

    public ApiJsonObjectRequest(PLUtil.HttpMethod httpMethod, String url, VolleyListener<JSONObject> listener) {
        super(httpMethod, url, listener);
    }

    public ApiJsonObjectRequest(PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener) {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiJsonObjectRequest(PLUtil.HttpMethod httpMethod, PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener) {
        super(httpMethod, resource, url, listener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String jsonString = "";
        try {
            // Falls back to utf-8 when the Content-Type header carries no charset parameter.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // A body whose top-level value is an array, not an object, throws JSONException here
            // and ends in the error branch.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            PLLog.error("Could not decode response", e);
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Logs the decoded text so the rejected payload can be inspected.
            PLLog.error("Error parsing json response: " + jsonString, je);
            return Response.error(new ParseError(je));
        }
    }

}
