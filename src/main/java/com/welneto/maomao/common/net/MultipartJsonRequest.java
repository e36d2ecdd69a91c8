/*
 * Volley JSON request that sends its text parameters and image files as one multipart/form-data
 * body and carries the session cookie both ways. The constructor appends the parameters to the URL
 * through AppUtils and, when the success listener is an ApiResponseHandler, stores the same
 * request with it so that handler can resend it. getBody writes all text parts first, then one
 * JPEG part per existing file, then the closing delimiter.
 */
package com.welneto.maomao.common.net;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MultipartJsonRequest extends JsonObjectRequest {
    private final String tag = this.getClass().getSimpleName();
    private final Map<String, File> imageFiles;
    private final Map<String, String> textParams;
    /**
     * JPEG quality from 0 to 100, used when each image is recompressed into the body.
     */
    private int jpegQuality = 80;

    public MultipartJsonRequest(int method, String url, Response.ErrorListener errorListener, Response.Listener<JSONObject> successListener) {
        this(method, url, errorListener, successListener, null, null);
    }

    public MultipartJsonRequest(int method, String url, Response.ErrorListener errorListener, Response.Listener<JSONObject> successListener, Map<String, String> params) {
        this(method, url, errorListener, successListener, params, null);
    }

    public MultipartJsonRequest(int method, String url, Response.ErrorListener errorListener, Response.Listener<JSONObject> successListener, Map<String, String> params, Map<String, File> files) {
        // The parent gets the URL after AppUtils.appendQueryParams, while the handler below keeps
        // the original URL and maps, so a retry through this constructor appends them just once.
        super(method, AppUtils.appendQueryParams(method, url, params), successListener, errorListener);
        imageFiles = files;
        textParams = params;

        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "listener instanceof ApiResponseHandler? " + (successListener instanceof ApiResponseHandler));
        }
        if (successListener instanceof ApiResponseHandler) {
            ((ApiResponseHandler) successListener).setRequest(method, url, params, files);
        }

        setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Sends the stored session cookie and keeps the one the server sets.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The parent's headers are copied into a new HashMap so the cookie can be added even when
        // the parent returns an unmodifiable map.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        AppUtils.addCookieHeader(headers, null);
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // The session id is saved from the response headers before the parent parses the body as
        // JSON.
        AppUtils.saveSessionId(response.headers, null);
        return super.parseNetworkResponse(response);
    }

    @Override
    public String getBodyContentType() {
        // This boundary must stay in step with the delimiter lines written in getBody, or the
        // server cannot split the parts.
        return "multipart/form-data; boundary=----------------------7FC972EDFE722960D4818A19320386177E";
    }

    @Override
    public byte[] getBody() {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "imageFiles size: " + (imageFiles == null ? 0 : imageFiles.size()) + "");
            Logger.debug(tag, "imageFiles.isEmpty(): " + (imageFiles == null ? "yes" : imageFiles.isEmpty()) + "");
        }
        // Each part starts with a CRLF, which also ends the previous part's content, then the
        // delimiter line, its headers and a blank line.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            StringBuilder sb = new StringBuilder();
            // First write the text params
            if (textParams != null && !textParams.isEmpty()) {
                for (Map.Entry<String, String> entry : textParams.entrySet()) {
                    sb.append("\r\n------------------------7FC972EDFE722960D4818A19320386177E\r\n")
                            .append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"")
                            .append("\r\n")
                            .append("\r\n")
                            .append(entry.getValue());
                }
                // All text parts go out in one write, encoded with the platform's default charset,
                // as are the part headers.
                bos.write(sb.toString().getBytes());
            }

            // Then write the image files
            if (imageFiles != null && !imageFiles.isEmpty()) {
                for (Map.Entry<String, File> entry : imageFiles.entrySet()) {
                    // Map entries whose file no longer exists are skipped without writing a part
                    // or a log entry.
                    if (entry.getValue().exists()) {
                        StringBuilder fileSB = new StringBuilder();
                        fileSB.append("\r\n------------------------7FC972EDFE722960D4818A19320386177E\r\n");

                        fileSB.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\";"
                                + " filename=\"" + entry.getValue().getName()
                                + "\"" + "\r\n");

                        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
                            Logger.debug(tag, "file name toString: " + entry.getValue().getName());
                        }

                        // Add a blank line to separate the image data
                        fileSB.append("Content-Type:" + "application/octet-stream" + "\r\n")
                                .append("\r\n");
                        bos.write(fileSB.toString().getBytes());


                        // The image is decoded scaled and recompressed as JPEG straight into the
                        // stream, so the bytes sent differ from the file on disk.
                        Bitmap bitmap = AppUtils.decodeScaledBitmap(entry.getValue().getCanonicalPath());
                        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
                    }
                }
            }

            // Write end to request body
            bos.write("\r\n------------------------7FC972EDFE722960D4818A19320386177E--\r\n".getBytes());
        } catch (IOException e) {
            // On failure the body is returned with whatever was written so far.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            Logger.error(tag, "IOException writing to ByteArrayOutputStream");
        }

        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "ByteArrayStream split: ");
            for (String t : bos.toString().split("\r\n")) {
                Logger.debug(tag, t);
            }
        }

        // With no text params and no files the body holds only the closing delimiter.
        return bos.toByteArray();
    }
}
