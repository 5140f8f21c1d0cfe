package com.jalviren.customer;

import android.app.Application;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;

public class UserApplication extends Application {

    private static UserApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Ion's default instance sends every request URL through the API setting too.
        Ion ion = Ion.getDefault(this);
        AsyncHttpRequestFactory ionFactory = ion.configure().getAsyncHttpRequestFactory();
        ion.configure().setAsyncHttpRequestFactory((uri, method, headers) ->
                ionFactory.createAsyncHttpRequest(Uri.parse(apiUrl(uri.toString())), method, headers));
    }

    public static synchronized UserApplication getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack(UserApplication::apiUrl));
        }
        requestQueue.add(request);
    }

    /**
     * The "message" of a JSON error body. A JSON object without one comes back as it is, so
     * callers can read its field errors; anything else gives "".
     */
    public static String trimMessage(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return object.has("message") ? object.optString("message") : json.trim();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The API setting: with the system property jalviren.api set (e.g. http://127.0.0.1:8080/),
     * https://<name>.example/ at the start of url becomes that base. Unset, url stays as written.
     */
    public static String apiUrl(String url) {
        String base = System.getProperty("jalviren.api");
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        if (!base.endsWith("/")) {
            base += "/";
        }
        return url.replaceFirst("^https://[^/]+\\.example/", Matcher.quoteReplacement(base));
    }
}
