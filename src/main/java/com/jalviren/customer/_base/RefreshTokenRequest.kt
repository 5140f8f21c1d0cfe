/*
 * Builds a bodiless POST to the token refresh endpoint that authenticates with the current access
 * token as a Bearer header. The header map is rebuilt on every call and replaces the request's
 * default headers.
 */
package com.jalviren.customer._base

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class RefreshTokenRequest(private val accessToken: String?,
                          listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener?) : JsonObjectRequest(Request.Method.POST, "https://app.example/api/user/refresh/token", null, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["X-Requested-With"] = "XMLHttpRequest"
        headers["Authorization"] = "Bearer $accessToken"
        return headers
    }
}
