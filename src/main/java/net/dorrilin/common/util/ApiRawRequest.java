/*
 * Passes the NetworkResponse through unparsed. The listener gets the status code, headers and raw
 * bytes as they are, along with cache metadata taken from the same response.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import net.dorrilin.common.PLUtil;

public class ApiRawRequest extends ApiRequest<NetworkResponse> {

    public ApiRawRequest(VolleyListener<NetworkResponse> listener) {
        super(listener);
    }

    public ApiRawRequest(PLUtil.Resource resource, String url, VolleyListener<NetworkResponse> listener) {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiRawRequest(PLUtil.HttpMethod httpMethod, PLUtil.Resource resource, String url, VolleyListener<NetworkResponse> listener) {
        super(httpMethod, resource, url, listener);
    }

    public ApiRawRequest(PLUtil.HttpMethod httpMethod, String url, VolleyListener<NetworkResponse> listener){
        super(httpMethod, url, listener);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Nothing is decoded here, so this request never produces a ParseError; any interpretation
        // of the bytes happens in the listener.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }
}
