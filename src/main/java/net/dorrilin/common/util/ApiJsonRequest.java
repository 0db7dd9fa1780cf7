/*
 * Gives JSON-parsing requests a common base type. Each constructor passes straight to ApiRequest,
 * and parsing is left to subclasses.
 */
package net.dorrilin.common.util;

import net.dorrilin.common.PLUtil;

public abstract class ApiJsonRequest<T> extends ApiRequest<T> {

    public ApiJsonRequest(VolleyListener<T> listener) {
        super(listener);
    }

    public ApiJsonRequest(PLUtil.HttpMethod httpMethod, String url, VolleyListener<T> listener) {
        super(httpMethod, url, listener);
    }

    public ApiJsonRequest(PLUtil.HttpMethod httpMethod, PLUtil.Resource resource, String url, VolleyListener<T> listener) {
        super(httpMethod, resource, url, listener);
    }
}
