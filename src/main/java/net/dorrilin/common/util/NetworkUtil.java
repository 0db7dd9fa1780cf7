/*
 * Keeps one Volley RequestQueue and one ImageLoader for the whole app behind a lazily created
 * singleton, and offers static helpers that queue image and file download requests on them. The
 * singleton is built from PLApplication's context, and the queue uses the application context with
 * a PLHttpStack. Image requests are added straight to the queue. Downloads go through
 * DownloadRequestBuilder with a URL from Api.buildRequestURL. The overloads that return a File
 * wait on a future, so they block the calling thread until the download ends.
 */
package net.dorrilin.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.PLHttpStack;

public final class NetworkUtil {

    private ImageLoader imageLoader;
    private RequestQueue requestQueue;
    private static NetworkUtil instance;

    private Context context;

    private NetworkUtil(Context context) {
        this.context = context;
        // The field is still null at this point, so getRequestQueue creates the queue.
        requestQueue = getRequestQueue();

        // The ImageLoader keeps decoded bitmaps in an LruCache from PLBitmapCache, keyed by the
        // string ImageLoader passes in. The cache lives as long as this singleton.
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static ImageLoader getSharedImageLoader() {
        return getInstance().getImageLoader();
    }

    /**
     * The queue is created on the first call. Building it from the application context keeps it
     * from holding on to an Activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                    new PLHttpStack());

        return requestQueue;
    }

    /**
     * Initiate an ImageRequest with support for local caching.
     */
    public static ImageRequest fetchImage(String url, VolleyListener<Bitmap> listener) {
        // A width and height of 0 tell ImageRequest not to scale the decoded bitmap.
        return fetchImage(url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, listener);
    }

    /**
     * Initiate an ImageRequest with support for local caching.
     */
    public static ImageRequest fetchImage(String url, RequestFuture<Bitmap> future) {
        // The future is passed as both the success and the error listener, so get() on it returns
        // the bitmap or throws on failure.
        return fetchImage(url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, future, future);
    }

    /**
     * Initiate an ImageRequest with support for local caching.
     */
    public static ImageRequest fetchImage(String url, int maxSize, VolleyListener<Bitmap> listener) {
        // maxSize bounds both width and height, and CENTER_INSIDE keeps the aspect ratio inside
        // that box.
        return fetchImage(url, maxSize, maxSize, ImageView.ScaleType.CENTER_INSIDE, null, listener);
    }

    /**
     * Initiate an ImageRequest with support for local caching.
     */
    public static ImageRequest fetchImage(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                                          Bitmap.Config decodeConfig, VolleyListener<Bitmap> listener) {
        return fetchImage(url, maxWidth, maxHeight, scaleType, decodeConfig, listener, listener);
    }

    /**
     * Initiate an ImageRequest with support for local caching.
     */
    public static ImageRequest fetchImage(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                                          Bitmap.Config decodeConfig, Response.Listener<Bitmap> listener,
                                          Response.ErrorListener errorListener) {
        // The request is queued before it is returned, so callers can cancel it but must not add
        // it again.
        ImageRequest request = new ImageRequest(url, listener, maxWidth, maxHeight,
                scaleType, decodeConfig, errorListener);
        getInstance().addToRequestQueue(request);
        return request;
    }

    public static File download(String urlStr) {
        // One retry by default.
        return download(urlStr, Integer.valueOf(1));
    }

    public static File download(String urlStr, Integer maxRetries) {
        try {
            // A VolleyFuture serves as the listener, and get() blocks until the File arrives or
            // the request fails. Either caught exception turns into a null return.
            ApiDownloadRequest request = NetworkUtil.download(urlStr, new VolleyFuture<File>());
            request.setMaxRetryCount(maxRetries);
            return request.get();
        }
        catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    public static ApiDownloadRequest download(String urlStr, VolleyListener<File> listener) {
        return download(urlStr, null, listener, false);
    }

    public static ApiDownloadRequest download(String urlStr, VolleyListener<File> listener, boolean exemptAuthError) {
        return download(urlStr, null, listener, exemptAuthError);
    }

    public static ApiDownloadRequest download(String urlStr, String targetLocation,
                                              VolleyListener<File> listener, boolean exemptAuthError) {
        try {
            URL url = Api.buildRequestURL(urlStr, null, true);

            return DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, url, listener, exemptAuthError)
                    .toLocalPath(targetLocation)
                    .buildAndAdd();
        }
        catch (MalformedURLException e) {
            // A malformed URL does not reach the caller as an exception. It is wrapped in a
            // VolleyError and handed, with the listener, to Api.shortCircuitDownloadRequest, whose
            // request is returned instead.
            return Api.shortCircuitDownloadRequest(listener, null, new VolleyError(e));
        }
    }

    /**
     * @return the global instance of NetworkUtil
     */
    public static synchronized NetworkUtil getInstance() {
        // Being synchronized means that when several threads make the first call at once, only one
        // NetworkUtil is created.
        if (instance == null) {
            instance = new NetworkUtil(PLApplication.getContext());
        }

        return instance;
    }
}
