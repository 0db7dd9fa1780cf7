/*
 * Saves a response body to a file and hands that File to the listener. It uses the path from
 * setDownloadPath when one was given, or else the file PLUtil.getCachedFile picks for the request
 * URL. So setDownloadPath must be called before the response is parsed. Any write failure is
 * logged and becomes a Volley ParseError instead of a success.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class ApiDownloadRequest extends ApiRequest<File> {
    /**
     * Stays null unless setDownloadPath is called, and null selects the URL-based cached file.
     */
    private String downloadPath;

    public ApiDownloadRequest(VolleyListener<File> listener) {
        super(listener);
    }

    public ApiDownloadRequest(PLUtil.HttpMethod httpMethod, String url, VolleyListener<File> listener) {
        super(httpMethod, url, listener);
    }

    public ApiDownloadRequest(PLUtil.Resource resource, String url, VolleyListener<File> listener) {
        this(PLUtil.HttpMethod.GET, resource, url, listener, false);
    }

    public ApiDownloadRequest(PLUtil.HttpMethod httpMethod, PLUtil.Resource resource, String url, VolleyListener<File> listener, boolean exempt) {
        super(httpMethod, resource, url, listener, exempt);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        File file;
        // With no explicit path the file is chosen from getUrl, so repeat downloads of one
        // URL overwrite the same file.
        if (downloadPath == null) {
            file = PLUtil.getCachedFile(getUrl());
        } else {
            file = new File(downloadPath);
        }

        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so an earlier download at the same path
            // is replaced and not appended to.
            fos = new FileOutputStream(file);
            // The whole body is already in memory in response.data, so it is written in one call.
            fos.write(response.data);
            // Cache headers from the response travel with the File, so Volley's cache rules apply
            // as they would to any other response.
            return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            PLLog.error("Error saving downloaded file", e);
            return Response.error(new ParseError(e));
        } finally {
            // fos stays null if the constructor threw, so close is attempted only on a stream that
            // was opened.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Takes effect only if set before parseNetworkResponse runs on the response.
     */
    public void setDownloadPath(String path) {
        downloadPath = path;
    }
}
