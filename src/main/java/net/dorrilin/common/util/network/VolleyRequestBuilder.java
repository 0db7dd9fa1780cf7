/*
 * Collects the settings for one API request through chained setters, and build() turns them into a
 * concrete request. build() first settles the URL, either the one given or one derived from the
 * resource, parameters and substitutions. It then has the subclass create the request through
 * initRequest and applies credentials, one body source, the streaming flag and the progress
 * listener. buildAndAdd also registers the request with the listener and enqueues it on the shared
 * NetworkUtil queue. The multipart builder is created lazily and shared by every add*Part call.
 */
package net.dorrilin.common.util.network;

import com.android.volley.VolleyError;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.Charsets;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public abstract class VolleyRequestBuilder<T, R extends ApiRequest<T>>
{
	/**
	 * Content type for text parts added by addTextPart, so their text is sent as UTF-8.
	 */
	protected ContentType UTF8ContentType = ContentType.create("text/plain", Charsets.UTF_8);
	
	protected ApiRequest.Credentials credentials;
	/**
	 * Passed with the resource and parameters to Api.urlForResource when no URL was set
	 * explicitly.
	 */
	protected Object[] substitutions;
	protected boolean streamUpload;
	
	/**
	 * Set only by withJsonObjectBody, and in build() it takes precedence over the multipart
	 * builder and the parameters.
	 */
	protected ContentBody body;
	protected MultipartEntityBuilder bodyBuilder;
	protected Api.Parameters parameters;
	
	protected PLUtil.Resource resource;
	protected PLUtil.HttpMethod method;
	protected URL url;
	
	protected boolean exemptAuthError;
	
	protected VolleyListener<T> listener;
	protected ApiRequest.ProgressListener progressListener;
	
	/**
	 * The URL stays null here, so buildUrl derives it from the resource later, and exemptAuthError
	 * keeps its default of false.
	 */
	protected VolleyRequestBuilder(PLUtil.Resource resource, VolleyListener<T> listener)
	{
		this.resource = resource;
		this.parameters = new Api.Parameters();
		// The HTTP method comes from the resource's settings rather than from the caller, and
		// withMethod can still replace it.
		this.method = (PLUtil.HttpMethod) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.HTTP_METHOD);
		
		this.listener = listener;
	}
	
	protected VolleyRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<T> listener)
	{
		this(method, url, listener, false);
	}
	
	/**
	 * An explicit URL means buildUrl skips the resource lookup, and resource stays null.
	 */
	protected VolleyRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<T> listener, boolean exemptAuthError)
	{
		this.parameters = new Api.Parameters();
		this.method = method;
		this.url = url;
		
		this.listener = listener;
		this.exemptAuthError = exemptAuthError;
	}
	
	public VolleyRequestBuilder<T, R> addBinaryPart(String paramName, byte[] content)
	{
		initMultipart();
		
		bodyBuilder.addBinaryBody(paramName, content);
		
		return this;
	}
	
	public VolleyRequestBuilder<T, R> addBinaryPart(String paramName, byte[] content, String fileName)
	{
		initMultipart();
		
		bodyBuilder.addBinaryBody(paramName, content, ContentType.APPLICATION_OCTET_STREAM, fileName);
		
		return this;
	}
	
	public VolleyRequestBuilder<T, R> addBinaryPart(String paramName, byte[] content, ContentType contentType, String fileName)
	{
		initMultipart();
		
		bodyBuilder.addBinaryBody(paramName, content, contentType, fileName);
		
		return this;
	}
	
	public VolleyRequestBuilder<T, R> addFilePart(String paramName, File content)
	{
		initMultipart();
		
		bodyBuilder.addBinaryBody(paramName, content);
		
		return this;
	}
	
	public VolleyRequestBuilder<T, R> addFilePart(String paramName, File content, String fileName)
	{
		initMultipart();
		
		bodyBuilder.addBinaryBody(paramName, content, ContentType.APPLICATION_OCTET_STREAM, fileName);
		
		return this;
	}
	
	public VolleyRequestBuilder<T, R> addFilePart(String paramName, File content, ContentType contentType, String fileName)
	{
		initMultipart();
		
		bodyBuilder.addBinaryBody(paramName, content, contentType, fileName);
		
		return this;
	}
	
	/**
	 * Parameters end up in the request body only for a POST or PUT without another body; otherwise
	 * their use depends on the URL being built from the resource.
	 */
	public VolleyRequestBuilder<T, R> addParam(String key, Object value)
	{
		parameters.add(key, value);
		return this;
	}
	
	protected void addParametersToBody(ApiRequest<T> apiRequest)
	{
		// An empty parameter set is not attached to the request, so the request keeps whatever
		// params it had.
		if (PLUtil.validateCollection(parameters))
		{
			apiRequest.setParams(parameters);
		}
	}
	
	public VolleyRequestBuilder<T, R> addTextPart(String paramName, String content)
	{
		initMultipart();
		
		bodyBuilder.addTextBody(paramName, content, UTF8ContentType);
		
		return this;
	}
	
	/**
	 * Builds the request; on a URL error the listener is notified and null is returned.
	 */
	public R build()
	{
		try
		{
			buildUrl();
			
			R apiRequest = initRequest();
	
			if (credentials != null)
			{
				apiRequest.setCredentials(credentials);
			}
			
			// Only one body source is applied, in this order: the JSON body, then the multipart
			// parts, then for POST or PUT the plain parameters. If a JSON body is set, any added
			// parts are ignored.
			if (body != null)
			{
				apiRequest.setContentBody(body);
			}
			else if (bodyBuilder != null)
			{
				apiRequest.setEntityBody(bodyBuilder.build());
			}
			else if (method == PLUtil.HttpMethod.POST || method == PLUtil.HttpMethod.PUT)
			{
				addParametersToBody(apiRequest);
	        }
			
			apiRequest.setStreamUpload(streamUpload);
			apiRequest.setUploadProgressListener(progressListener);
			
			return apiRequest;
		}
		catch (VolleyError e)
		{
			// A URL failure is reported through the listener instead of being thrown, so callers
			// must handle the null return.
			listener.onErrorResponse(e);
			return null;
		}
	}

	public R buildAndAdd()
	{
		R apiRequest = build();
		// The request is handed to the listener before it is queued, so the listener already has
		// it when any response comes back.
		listener.setRequest(apiRequest);
		
		NetworkUtil.getInstance().addToRequestQueue(apiRequest);
		
		return apiRequest;
	}
	
	protected void buildUrl()
		throws VolleyError
	{
		// An explicitly set URL wins, and only a null URL triggers derivation from the resource.
		if (url == null)
		{
			url = Api.urlForResource(resource, parameters, substitutions);
        }
		
		// Derivation can also give null, and this turns that into the VolleyError that build()
		// catches.
		if (url == null)
		{
			throw new VolleyError("Could not create request URL");
        }
	}
	
	public boolean hasParams()
	{
		return !(parameters.isEmpty());
	}
	
	protected void initMultipart()
	{
		// Lazy creation lets the first add*Part call create the builder, and later calls append to
		// the same one. A builder passed to withBody is appended to as well.
		if (bodyBuilder == null)
		{
			// A fixed boundary string separates the parts in every multipart body built here.
			String boundaryStr = "---------------------------14737809831466499882746641449";
			
			bodyBuilder = MultipartEntityBuilder.create().setStrictMode().setBoundary(boundaryStr).setCharset(Charsets.UTF_8);
		}
	}
	
	protected abstract R initRequest();
	
	public VolleyRequestBuilder<T, R> setCredentials(String username, String password)
	{
		this.credentials = new ApiRequest.Credentials(username, password);
		return this;
	}
	
	public VolleyRequestBuilder<T, R> setURL(URL url)
	{
		this.url = url;
		return this;
	}
	
	public VolleyRequestBuilder<T, R> useStreamingUpload(boolean stream)
	{
		this.streamUpload = stream;
		return this;
	}
	
	/**
	 * This replaces the current multipart builder, which drops any parts added before this call.
	 */
	public VolleyRequestBuilder<T, R> withBody(MultipartEntityBuilder bodyBuilder)
	{
		this.bodyBuilder = bodyBuilder;
		return this;
	}
	
	/**
	 * The JSON is turned into a string immediately, so changes made to the object later are not
	 * sent.
	 */
	public VolleyRequestBuilder<T, R> withJsonObjectBody(JSONObject json)
	{
		this.body = new StringBody(json.toString(), ContentType.APPLICATION_JSON);
		return this;
	}
	
	public VolleyRequestBuilder<T, R> withMethod(PLUtil.HttpMethod method)
	{
		this.method = method;
		return this;
	}
	
	public VolleyRequestBuilder<T, R> withParams(Api.Parameters parameters)
	{
		this.parameters = parameters;
		return this;
	}
	
	public VolleyRequestBuilder<T, R> withSubstitutions(Object... substitutions)
	{
		this.substitutions = substitutions;
		return this;
	}
	
	public VolleyRequestBuilder<T, R> withUploadProgressListener(ApiRequest.ProgressListener progressListener)
	{
		this.progressListener = progressListener;
		return this;
	}
}
