/*
 * Base for Volley requests to the app's API. Each constructor sets a 15-second timeout with no
 * retries. On delivery, the request records analytics timing when a resource was given, runs the
 * listener's optional pre-hook, and then calls the listener. A request body comes from
 * contentBody, then entityBody, then Volley's encoding of params, and getBody, getBodyContentType
 * and writeTo all follow that same order. Headers are rebuilt on every call from the current auth
 * state. The blocking get methods work only when the listener is a VolleyFuture.
 */
package net.dorrilin.common.util;

import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.ContentBody;

public abstract class ApiRequest<T> extends Request<T> {
    /**
     * When set, getHeaders sends HTTP Basic authorization built from these values instead of the
     * AUTH_TOKEN header.
     */
    public static class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

    }

    /**
     * Receives the running total of bytes written so far, not the size of the latest write.
     */
    public interface ProgressListener {
        void transferred(long num);
    }


    /**
     * FilterOutputStream's write(byte[]) routes through the three-argument write, so every write
     * path is counted. The override also forwards the whole block at once instead of byte by byte.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;

        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // Writes of 100 bytes and then 50 bytes report 100 and then 150.
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    /**
     * The per-attempt socket timeout handed to every DefaultRetryPolicy created in this class.
     */
    public final static int TIMEOUT_MS = 15000;//miliseconds

    protected long finished;
    protected String url;
    protected VolleyListener<T> listener;
    protected final PLUtil.Resource resource;
    protected Map<String, String> params;
    /**
     * Stays 0 in the listener-only constructor. That constructor also leaves resource null, so no
     * timing is ever computed from it.
     */
    protected final long created;
    protected Credentials credentials;
    protected HttpEntity entityBody;
    protected ContentBody contentBody;
    /**
     * Read only through useStreamingUpload.
     */
    protected boolean streamUpload = false;
    protected boolean exemptAuthError;
    protected ApiRequest.ProgressListener uploadProgressListener;//only hook this up if we're doing a file upload

    public ApiRequest(VolleyListener<T> listener) {
        // Uses GET, an empty URL and no Volley error listener. Errors still reach listener because
        // deliverError is overridden.
        super(Method.GET, "", null);
        created = 0;
        resource = null;
        this.listener = listener;
        // A retry count of 0 means a single attempt, which fails after TIMEOUT_MS.
        setRetryPolicy(new DefaultRetryPolicy(ApiRequest.TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public ApiRequest(PLUtil.HttpMethod httpMethod, String url, VolleyListener<T> listener) {
        super(httpMethod.volleyMethod(), url, listener);
        this.listener = listener;
        created = System.currentTimeMillis();
        resource = null;
        this.url = url;
        setRetryPolicy(new DefaultRetryPolicy(ApiRequest.TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public ApiRequest(PLUtil.HttpMethod httpMethod, PLUtil.Resource resource, String url, VolleyListener<T> listener) {
        this(httpMethod, resource, url, listener, false);
    }

    /**
     * This is the only constructor that sets exemptAuthError and logs the outgoing request.
     */
    public ApiRequest(PLUtil.HttpMethod httpMethod, PLUtil.Resource resource, String url, VolleyListener<T> listener, boolean exempt) {
        super(httpMethod.volleyMethod(), url, listener);
        this.listener = listener;
        this.resource = resource;
        this.url = url;
        exemptAuthError = exempt;
        PLLog.debug("API", ">>> " + httpMethod + " " + url);
        created = System.currentTimeMillis();
        setRetryPolicy(new DefaultRetryPolicy(ApiRequest.TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    @Override
    public void deliverError(VolleyError error) {
        // Elapsed time is finished minus created, so a request that took 15 seconds to time out
        // reports about 15000 ms.
        finished = System.currentTimeMillis();
        if (resource != null) {
            PLUtil.analyticsSendTiming("api",(finished - created), resource.name(), "error");
        }

        // preErrorExtra runs before logging, before the logout broadcast and before the main
        // listener.
        if (listener.preErrorExtra != null) {
            listener.preErrorExtra.onErrorResponse(error);
        }

        PLLog.error("Volley error", error);
        // An error body is decoded with its declared charset, or utf-8 if none is given. A decode
        // failure is ignored so the error still reaches the listener.
        if (error.networkResponse != null) {
            try {
                PLLog.error("Error Response:\n" + new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8")));
            } catch (UnsupportedEncodingException e) {
                //squelch
            }
        }

        // Any AuthFailureError triggers the app-wide logout broadcast unless the request was built
        // as exempt.
        if (!exemptAuthError) {
            if (error instanceof AuthFailureError) {
                PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
            }
        }

        listener.onErrorResponse(error);
    }

    @Override
    protected void deliverResponse(T response) {
        finished = System.currentTimeMillis();
        if (resource != null) {
            PLUtil.analyticsSendTiming("api", (finished - created), resource.name(), "success");
        }
        // The pre-hook sees the same parsed object before the main listener does.
        if (listener.preResponseExtra != null) {
            listener.preResponseExtra.onResponse(response);
        }

        listener.onResponse(response);
    }

    /**
     * Throws AssertionError, not an exception callers usually catch, when the listener is not a
     * VolleyFuture. get, get(timeout) and getOrNull all rely on this.
     */
    public VolleyFuture<T> getFuture() {
        if (listener instanceof VolleyFuture) {
            return (VolleyFuture<T>) listener;
        } else {
            throw new AssertionError("This method requires a VolleyFuture.");
        }
    }

    public T get() throws InterruptedException, ExecutionException {
        return getFuture().get();
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return getFuture().get(timeout, unit);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // contentBody wins over entityBody when both are set. The whole body is buffered in memory
        // here, and an IOException falls back to Volley's params encoding.
        if (contentBody != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                contentBody.writeTo(byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                return super.getBody();
            }
        }

        if (entityBody != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                entityBody.writeTo(byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                return super.getBody();
            }
        }

        return super.getBody();
    }

    @Override
    public String getBodyContentType() {
        // Follows the same priority as getBody, so the declared type matches the bytes that are
        // sent.
        if (contentBody != null) {
            return contentBody.getMimeType();
        }

        if (entityBody != null) {
            return entityBody.getContentType().getValue();
        }

        return super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map on every call means changes to the token or flags apply on retry without
        // rebuilding the request.
        Map<String, String> headers = new HashMap<>();

        if (credentials == null) {
            headers.put("AUTH_TOKEN", PLUtil.getAuthToken());
        } else {
            // For username "a" and password "b", the header is "Basic " followed by the Base64 of
            // "a:b". getBytes uses the platform default charset.
            String creds = String.format("%s:%s", credentials.username, credentials.password);
            String authorization = String.format("Basic %s", Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
            headers.put("Authorization", authorization);
        }

        headers.put("APP_VERSION", PLApplication.getContext().getPackageName() + "-" + PLUtil.getBuildNumber());
        headers.put("APP_BUILD", String.valueOf(PLUtil.getBuildNumber()));
        headers.put("APP_VERSION_STRING", PLUtil.getVersionName());
        headers.put("ANDROID_VERSION", Build.VERSION.RELEASE);
        headers.put("PL_TRANSLATION_LANGUAGE", PLUtil.getLanguageID());

        // Badge-count requests also carry the token as a cookie, along with host and organization
        // headers.
        if(PLUtil.isBadgeCountUpdate()) {
            headers.put("Cookie", "Authorization=" + PLUtil.getAuthToken());
            headers.put("bbdomain", "https://" + PLUtil.getVirtualHost() +"/");
            headers.put("orgname", PLUtil.getOrgName());
        }

        // This put runs after the credentials branch, so on OTP requests the passcode token
        // replaces any Basic authorization.
        if (PLUtil.isOTPRequest()) {
            headers.put("Authorization", PLUtil.getPasscodeAuthToken());
        }

        return headers;
    }

    public T getOrNull() {
        return getFuture().getOrNull();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returns null until setParams is called, and Volley's default getBody then sends no body.
        return params;
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Parameters are copied into a new map, so a repeated name keeps only its last value.
     */
    public void setParams(Api.Parameters params) {
        this.params = new HashMap<>();
        for (NameValuePair param : params) {
            this.params.put(param.getName(), param.getValue());
        }
    }

    public void setContentBody(ContentBody contentBody) {
        this.contentBody = contentBody;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setEntityBody(HttpEntity entityBody) {
        this.entityBody = entityBody;
    }

    /**
     * Replaces the whole retry policy but keeps the same TIMEOUT_MS and backoff.
     */
    public void setMaxRetryCount(int maxRetryCount) {
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, maxRetryCount, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void setStreamUpload(boolean streamUpload) {
        this.streamUpload = streamUpload;
    }

    public void setUploadProgressListener(ProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
    }

    public boolean useStreamingUpload() {
        return streamUpload;
    }

    /**
     * Writes straight to the given stream in the same priority order as getBody. Progress is
     * counted only when an upload progress listener is set.
     */
    public void writeTo(final OutputStream out) throws IOException, AuthFailureError {

        OutputStream os = out;
        if (uploadProgressListener != null) {
            os = new CountingOutputStream(out, uploadProgressListener);
        }

        if (contentBody != null) {
            contentBody.writeTo(os);
        } else if (entityBody != null) {
            entityBody.writeTo(os);
        } else {
            os.write(getBody());
        }
    }
}
