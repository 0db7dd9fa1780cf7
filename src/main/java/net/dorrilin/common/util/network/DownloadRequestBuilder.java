/*
 * Builds file download requests on top of the shared request builder. A static with(...) factory
 * picks either a resource-based or a URL-based setup, and toLocalPath records an optional
 * destination. The inherited build() then calls initRequest here to create the ApiDownloadRequest.
 * The inherited setters return the base builder type, so toLocalPath has to come first in a chain.
 */
package net.dorrilin.common.util.network;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.VolleyListener;

public class DownloadRequestBuilder extends VolleyRequestBuilder<File, ApiDownloadRequest>
{
	/**
	 * Stays null unless toLocalPath is called, and then no download path is set on the request.
	 */
	protected String localPath;
	
	protected DownloadRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener)
	{
		super(method, url, listener);
	}
	
	protected DownloadRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener, boolean exemptAuthError)
	{
		super(method, url, listener, exemptAuthError);
	}
	
	protected DownloadRequestBuilder(PLUtil.Resource resource, VolleyListener<File> listener)
	{
		super(resource, listener);
	}
	
	public DownloadRequestBuilder toLocalPath(String path)
	{
		localPath = path;
		return this;
	}
	
	@Override
	protected ApiDownloadRequest initRequest()
	{
		// url is not null here, because build() runs buildUrl() first and that either fills it in
		// or throws.
		ApiDownloadRequest request = new ApiDownloadRequest(method, resource, url.toString(), listener, exemptAuthError);
		
		if (localPath != null)
		{
			request.setDownloadPath(localPath);
		}
		
		return request;
	}
	
	public static DownloadRequestBuilder with(PLUtil.Resource resource, VolleyListener<File> listener)
	{
		return new DownloadRequestBuilder(resource, listener);
	}
	
	public static DownloadRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener)
	{
		return new DownloadRequestBuilder(method, url, listener);
	}
	
	public static DownloadRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener, boolean exemptAuthError)
	{
		return new DownloadRequestBuilder(method, url, listener, exemptAuthError);
	}
}
