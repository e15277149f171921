/*
 * request builds the query or form body from the params with encode, sends it with 10-second
 * timeouts, rejects any non-2xx status and reads the whole reply as UTF-8 text. makeServiceCall
 * maps an int method to a name and turns failures into "". JSONParser calls request directly and
 * turns failures into null.
 */
package com.bravalia.selanthi73;

import android.content.Context;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class ServiceHandler {

    // the method argument of makeServiceCall: 1 = GET, 2 = POST
    private static final int POST = 2;

    /**
     * Applied both to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Sends the request and returns the reply text, or "" when it fails, so that the callers'
     * JSON parsing throws a JSONException instead of a NullPointerException.
     */
    public String makeServiceCall(String url, int method, Context context, int unused, List<NameValuePair> params) {
        try {
            // Any method value other than 2 is sent as GET; context and unused are not read.
            return request(url, method == POST ? "POST" : "GET", params);
        } catch (Exception e) {
            Log.e("ServiceHandler", "request failed: " + url, e);
            return "";
        }
    }

    /**
     * The one HTTP request of the app (also used by JSONParser). GET puts the URL-encoded params
     * in the query, POST sends them as a form body. Throws on a failed request or a non-2xx reply.
     */
    static String request(String url, String method, List<NameValuePair> params) throws IOException {
        String query = encode(params);
        boolean post = "POST".equalsIgnoreCase(method);
        // For example, "a/b.php?x=1" with custid=5 becomes "a/b.php?x=1&custid=5"; with no params
        // the URL is unchanged.
        if (!post && query.length() > 0)
            url = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (post) {
                // Encoded before anything is sent, so the exact length is known for fixed-length
                // streaming.
                byte[] body = query.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length mode sends a Content-Length and streams the body instead of
                // buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " from " + url);
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1)
                    buf.write(chunk, 0, n);
                // Decoded as UTF-8 whatever the reply's charset header says.
                return buf.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, including the thrown status error.
            conn.disconnect();
        }
    }

    private static String encode(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Null params give "", so no query is appended and an empty POST body is sent.
        if (params == null)
            return "";
        for (NameValuePair p : params) {
            if (sb.length() > 0)
                sb.append('&');
            // a missing value (e.g. no customer yet) is sent as an empty one
            String value = p.getValue() == null ? "" : p.getValue();
            // URLEncoder uses form encoding, so a space becomes '+'; for example, "a b" is sent as
            // "a+b".
            sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }
}
