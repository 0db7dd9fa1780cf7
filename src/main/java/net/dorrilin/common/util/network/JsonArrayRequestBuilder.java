package net.dorrilin.common.util.network;

import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;

/**
 * Builds requests whose response is a JSON array; with wrapObject(true) a single-object response
 * is delivered as an array holding that object.
 */
public class JsonArrayRequestBuilder extends VolleyRequestBuilder<JSONArray, ApiJsonArrayRequest>
{
	/**
	 * This is false unless wrapObject(true) is called before the request is built.
	 */
	protected boolean wrapObject;
	
	protected JsonArrayRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONArray> listener)
	{
		super(method, url, listener);
	}
	
	protected JsonArrayRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONArray> listener)
	{
		super(resource, listener);
	}
	
	/**
	 * Returns this builder so that it can be chained.
	 */
	public JsonArrayRequestBuilder wrapObject(boolean wrap)
	{
		wrapObject = wrap;
		return this;
	}
	
	@Override
	protected ApiJsonArrayRequest initRequest()
	{
		// The resource is null for builders created from a method and URL.
		ApiJsonArrayRequest request = new ApiJsonArrayRequest(method, resource, url.toString(), listener);
		// The flag is read only here, so setting it after the request is built has no effect.
		request.setWrapObject(wrapObject);
		
		return request;
	}
	
	/**
	 * The factories are the public way in, because the constructors are protected.
	 */
	public static JsonArrayRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONArray> listener)
	{
		return new JsonArrayRequestBuilder(resource, listener);
	}
	
	public static JsonArrayRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONArray> listener)
	{
		return new JsonArrayRequestBuilder(method, url, listener);
	}
}
