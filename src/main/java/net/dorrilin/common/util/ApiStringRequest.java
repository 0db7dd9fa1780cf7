/*
 * Turns a Volley network response into its body text and passes the response's cache headers on
 * with it. The bytes are decoded with the charset named in the headers, or UTF-8 when none is
 * named. The constructors only forward to ApiRequest.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

/**
 * Request whose result is the response body as text, e.g. "true" for the deprecation check.
 */
public class ApiStringRequest extends ApiRequest<String> {

    public ApiStringRequest(VolleyListener<String> listener) {
        super(listener);
    }

    public ApiStringRequest(PLUtil.HttpMethod httpMethod, String url, VolleyListener<String> listener) {
        super(httpMethod, url, listener);
    }

    /**
     * With only a resource and URL given, the request uses GET.
     */
    public ApiStringRequest(PLUtil.Resource resource, String url, VolleyListener<String> listener) {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiStringRequest(PLUtil.HttpMethod httpMethod, PLUtil.Resource resource, String url, VolleyListener<String> listener) {
        super(httpMethod, resource, url, listener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset takes the charset parameter of Content-Type, so "text/plain;
            // charset=ISO-8859-1" decodes as Latin-1, and a header without one falls back to
            // "utf-8".
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            PLLog.error("Could not decode response", e);
            return Response.error(new ParseError(e));
        }
    }
}
