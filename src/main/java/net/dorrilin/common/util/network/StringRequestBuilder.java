/*
 * Creates Volley requests whose response body is delivered as text; they can only be built from a
 * Resource, through the static with method.
 */
package net.dorrilin.common.util.network;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;

/**
 * Builds requests whose response body is delivered as text.
 */
public class StringRequestBuilder extends VolleyRequestBuilder<String, ApiStringRequest>
{
	protected StringRequestBuilder(PLUtil.Resource resource, VolleyListener<String> listener)
	{
		super(resource, listener);
	}
	
	@Override
	protected ApiStringRequest initRequest()
	{
		// Passes the method, resource and URL text held by the superclass to ApiStringRequest.
		return new ApiStringRequest(method, resource, url.toString(), listener);
	}
	
	public static StringRequestBuilder with(PLUtil.Resource resource, VolleyListener<String> listener)
	{
		return new StringRequestBuilder(resource, listener);
	}
}
