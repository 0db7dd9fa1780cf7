/*
 * Creates Volley requests that expect one JSON object, built either from a Resource or from an
 * HTTP method and URL. The superclass holds the method, resource, URL and listener, and
 * initRequest turns them into an ApiJsonObjectRequest. The constructors are protected, so callers
 * use the static with methods.
 */
package net.dorrilin.common.util.network;

import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * Builds requests whose response is a single JSON object.
 */
public class JsonObjectRequestBuilder extends VolleyRequestBuilder<JSONObject, ApiJsonObjectRequest>
{
	protected JsonObjectRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener)
	{
		super(method, url, listener);
	}
	
	protected JsonObjectRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONObject> listener)
	{
		super(resource, listener);
	}
	
	/**
	 * url.toString() runs here, so url must be set by the time the request is built.
	 */
	@Override
	protected ApiJsonObjectRequest initRequest()
	{
		// The resource is null for builders created from a method and URL.
		return new ApiJsonObjectRequest(method, resource, url.toString(), listener);
	}
	
	public static JsonObjectRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONObject> listener)
	{
		return new JsonObjectRequestBuilder(resource, listener);
	}
	
	public static JsonObjectRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener)
	{
		return new JsonObjectRequestBuilder(method, url, listener);
	}
}
