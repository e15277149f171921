/*
 * Turns an HTTP reply into a JSONObject through ServiceHandler.request, folding every failure into
 * a log line and a null result.
 */
package com.bravalia.selanthi73;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.List;

public class JSONParser {

    /**
     * method "GET" or "POST". Returns the reply as a JSONObject, or null when the request or the
     * parse fails.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            // A non-2xx status throws inside request, and a body that is not a JSON object throws
            // here.
            return new JSONObject(ServiceHandler.request(url, method, params));
        } catch (Exception e) {
            Log.e("JSONParser", "request failed: " + url, e);
            return null;
        }
    }
}
