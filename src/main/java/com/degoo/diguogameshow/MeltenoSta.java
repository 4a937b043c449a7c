package com.degoo.diguogameshow;

import android.util.Log;

import com.cocos2d.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The IP lookup and plain HTTP GETs for tracking URLs, both off the main thread.
 */
public class MeltenoSta {
    private static final String TAG = "MeltenoSta";
    private static final String kIPUrlMetaData = "com.melteno.ip.url";
    private static final int kTimeoutMs = 10000;

    /**
     * Read only on the main looper when an answer is posted; while null the answer is dropped.
     */
    private static MeltenoStaListener sListener = null;
    /**
     * Written by the lookup thread and read from any thread, hence volatile; it starts true, so
     * tracking is on before any answer.
     */
    private static volatile boolean sTAOn = true;

    public static void setListener(MeltenoStaListener listener) {
        sListener = listener;
    }

    /**
     * GETs the URL in meta-data com.melteno.ip.url, which answers a JSON object such as
     * {"ip":"203.0.113.7","country":"US","vpn":false,"ta":true} ("vpn" and "ta" may be left out).
     * The listener's onIP follows on the main looper, with an empty ip and country when the lookup
     * fails, so the ad start never waits on it.
     */
    public static void queryIP() {
        // Read on the caller's thread; a URL that cannot be opened makes httpGet throw, and the
        // empty answer is still posted.
        final String url = DGAdUtils.getMetaData(Utils.getContext(), kIPUrlMetaData);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = "";
                String cc = "";
                boolean isV = false;
                try {
                    // The opt getters give "" or false for a missing key, so only a failed request
                    // or a body that is not a JSON object reaches the catch.
                    JSONObject answer = new JSONObject(httpGet(url));
                    ip = answer.optString("ip");
                    cc = answer.optString("country").toUpperCase(Locale.US);
                    isV = answer.optBoolean("vpn");
                    // A missing "ta" means on; a failed lookup leaves the previous value.
                    sTAOn = answer.optBoolean("ta", true);
                    Log.i(TAG, "IP lookup: ip=" + ip + " country=" + cc);
                } catch (Exception e) {
                    Log.w(TAG, "IP lookup failed: " + e);
                }
                final String fIp = ip, fCc = cc;
                final boolean fIsV = isV;
                // Posted even after a failure, so the listener always hears exactly one onIP per
                // query.
                Utils.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (sListener != null) {
                            sListener.onIP(fIp, fCc, fIsV);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Whether the last IP lookup allows ThinkingData tracking ("ta" in its answer); true until an
     * answer says otherwise.
     */
    public static boolean isTAOn() {
        return sTAOn;
    }

    /**
     * Sends a GET to url on a background thread, as a tracking URL needs; the answer is dropped.
     */
    public static void forwardHttpGet(final String url) {
        // One new thread per call; a failure is only logged and never retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    httpGet(url);
                    Log.d(TAG, "forwarded " + url);
                } catch (Exception e) {
                    Log.w(TAG, "forward failed: " + url + " " + e);
                }
            }
        }, TAG).start();
    }

    /**
     * Blocking GET with 10 s connect and read timeouts; any status but 200 throws, and the body is
     * read as UTF-8. Call it only off the main thread.
     */
    private static String httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(kTimeoutMs);
            conn.setReadTimeout(kTimeoutMs);
            conn.setRequestProperty("User-Agent", FGHelper.getUserAgent());
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on every path, including a non-200 status.
            conn.disconnect();
        }
    }
}
