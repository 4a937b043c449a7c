package com.ixnotia.admediation.common;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request with ETag revalidation: it sends If-None-Match from setRequestEtag, and keeps the
 * response ETag and whether the server answered 304 Not Modified. A 304 has no body, so it is
 * delivered to the error listener, where isEtagMatch() tells it apart from a failure.
 */
public class DGAdJsonObjectRequest extends JsonObjectRequest {
    private String mRequestEtag;
    /**
     * Volatile because Volley parses on its worker thread while the getters run on another thread.
     */
    private volatile String mResponseEtag;
    private volatile boolean mEtagMatch;

    public DGAdJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * The ETag of the cached body; null sends no condition.
     */
    public void setRequestEtag(String etag) {
        mRequestEtag = etag;
    }

    public String getResponseEtag() {
        return mResponseEtag;
    }

    public boolean isEtagMatch() {
        return mEtagMatch;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without an ETag the request goes out unconditional, with headers unchanged.
        if (mRequestEtag == null) {
            return super.getHeaders();
        }
        // A copy is made because Volley's default headers map is an immutable empty map.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("If-None-Match", mRequestEtag);
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        if (response.headers != null) {
            // A response without an ETag header sets null. When the headers are null, the value
            // from an earlier response is kept.
            mResponseEtag = response.headers.get("ETag");
        }
        // Both the Volley flag and the raw status count as a match.
        mEtagMatch = response.notModified || response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED;
        if (mEtagMatch) {
            // A 304 is turned into an error so the JSON parser never sees the empty body.
            return Response.error(new VolleyError(response));
        }
        return super.parseNetworkResponse(response);
    }
}
