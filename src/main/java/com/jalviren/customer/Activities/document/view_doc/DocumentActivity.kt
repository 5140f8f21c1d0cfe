/*
 * Shows the user's documents in a list and opens a full-screen carousel on a tapped one. onCreate
 * wires pull-to-refresh, the list and the close listeners, then starts a Volley GET. The reply's
 * "documents" array is parsed with Gson into docList, which feeds both the adapter and the
 * carousel. Errors are sorted by HTTP status or Volley error type. A 401 asks the base class to
 * refresh the token with the tag GET_DOC, and refreshTokenResponse runs the fetch again when that
 * tag comes back.
 */
package com.jalviren.customer.Activities.document.view_doc

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.jalviren.customer.Models.user_doc.UserDoc
import com.jalviren.customer.R
import com.jalviren.customer.UserApplication
import com.jalviren.customer._base.BaseActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

import you.thiago.carouselview.CarouselView

class DocumentActivity : BaseActivity(), IRvItemClick, SwipeRefreshLayout.OnRefreshListener {
    lateinit var adapter: DocAdapter
    /**
     * Assigned only in handleResponse and read by setupSlider, so it holds the list from the
     * latest successful fetch.
     */
    lateinit var docList: List<UserDoc>
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_view_document)
        super.onCreate(savedInstanceState)
        // The activity itself is the refresh listener, so a pull calls onRefresh.
        findViewById<SwipeRefreshLayout>(R.id.lay_swipe).setOnRefreshListener(this)
        setupRv()
        getUploadedDocData()
        setClickListner()
    }

    fun setClickListner() {
        // Tapping the dimmed outer layout or the close icon both hide the full-screen viewer.
        findViewById<RelativeLayout>(R.id.lay_doc_full_outside).setOnClickListener {
            findViewById<RelativeLayout>(R.id.lay_doc_full_outside).visibility = View.GONE
        }
        findViewById<AppCompatImageView>(R.id.img_close_slider).setOnClickListener {
            findViewById<RelativeLayout>(R.id.lay_doc_full_outside).visibility = View.GONE
        }
    }

    private fun setupRv() {
        adapter = DocAdapter(this, this, null)
        findViewById<RecyclerView>(R.id.recycler_view_doc).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view_doc).adapter = adapter
    }

    private fun getUploadedDocData() {
        // The shimmer turns on for every fetch, including timeout retries and pulls; stopRefresh
        // and handleResponse turn it off.
        setLoading(R.id.lay_view_doc_shimmer, true)
        val url =
            "https://backend.example/api/user/fetchdocs/?lang=${getAppLang()}"

        val jsonObjReq: JsonObjectRequest = object : JsonObjectRequest(Request.Method.GET, url, null,
            Response.Listener { response ->
                handleResponse(response)
            },
            Response.ErrorListener { error -> handleError(error) }) {
            // Headers are built per request, so the Authorization value comes from getAuthToken()
            // each time, and a fetch repeated after a token refresh picks up whatever token is
            // current then.
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> =
                    HashMap()
                headers["X-Requested-With"] = "XMLHttpRequest"
                headers["Authorization"] = getAuthToken()
                return headers
            }
        }
        UserApplication.getInstance().addToRequestQueue(jsonObjReq)
    }

    private fun handleResponse(response: JSONObject?) {
        // Ends the pull spinner and restores the swipe layout before the list is replaced.
        stopRefresh()
        val documentArray: JSONArray = response!!.getJSONArray("documents")
        // TypeToken keeps the generic List<UserDoc> type at runtime so Gson builds UserDoc objects
        // rather than maps.
        val listType: Type = object : TypeToken<List<UserDoc?>?>() {}.type
        docList = Gson().fromJson(documentArray.toString(), listType)
        adapter.dataList = docList
        adapter.notifyDataSetChanged()
        // With {"documents":[]} docList has size 0, the list is blank and the no-documents layout
        // shows; one or more documents hide it again.
        findViewById<LinearLayout>(R.id.lay_no_doc).visibility = if (docList.isEmpty()) View.VISIBLE else View.GONE
        setLoading(R.id.lay_view_doc_shimmer, false)
    }

    private fun handleError(error: VolleyError) {
        stopRefresh()
        if (error.networkResponse != null) {
            try {
                // A body that is not JSON yields an empty JSONObject instead of throwing, so
                // optString below falls back.
                val jsonString = String(error.networkResponse.data)
                val body = runCatching { JSONObject(jsonString) }.getOrDefault(JSONObject())
                // Statuses 400, 405 and 500 show the server's "message" field, falling back to a
                // generic text when it is absent or the body is not JSON.
                if (listOf(400, 405, 500).contains(error.networkResponse?.statusCode)) {
                    displayMessage(body.optString("message", getString(R.string.something_went_wrong)))
                } else if (error.networkResponse.statusCode == 401) {
                    // The tag goes through the base class token refresh and returns to
                    // refreshTokenResponse, which uses it to pick the request to repeat.
                    val tokenObj: JSONObject = JSONObject().put("tag", "GET_DOC")
                    refreshAccessToken(tokenObj)
                } else if (error.networkResponse.statusCode == 422) {
                    // A 422 body goes through trimMessage; a null or empty result falls back to
                    // the retry text.
                    val errorMsg = UserApplication.trimMessage(String(error.networkResponse.data))
                    if (!errorMsg.isNullOrEmpty()) {
                        displayMessage(errorMsg)
                    } else {
                        displayMessage(getString(R.string.please_try_again))
                    }
                } else if (error.networkResponse.statusCode == 503) {
                    displayMessage(getString(R.string.server_down))
                } else {
                    displayMessage(getString(R.string.please_try_again))
                }
            } catch (e: Exception) {
                // Any exception while reading the body or showing a message ends in the generic
                // text.
                displayMessage(getString(R.string.something_went_wrong))
            }
        } else {
            // Without an HTTP response the request never completed. Connection failures ask the
            // user to go online, while a timeout re-issues the same fetch without a message.
            if (error is NoConnectionError || error is NetworkError) {
                displayMessage(getString(R.string.oops_connect_your_internet))
            } else if (error is TimeoutError) {
                getUploadedDocData()
            } else {
                displayMessage(getString(R.string.something_went_wrong))
            }
        }
    }

    override fun refreshTokenResponse(tokenObj: JSONObject) {
        // Only a refresh tagged for this screen's fetch triggers a reload; other tags are ignored.
        if (tokenObj["tag"] == "GET_DOC") {
            getUploadedDocData()
        }
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.document)
    }

    /**
     * Only the position is used; isDelImg is ignored and the viewer opens at that index of
     * docList.
     */
    override fun rvItemClick(position: Int, isDelImg: Boolean) {
        setupSlider(position)
    }

    override fun onRefresh() {
        getUploadedDocData()
        // The swipe layout stays hidden while the shimmer shows; stopRefresh shows it again once a
        // reply or error arrives.
        viewHideShow(R.id.lay_swipe,false)
    }

    private fun stopRefresh(){
        setLoading(R.id.lay_view_doc_shimmer, false)
        // The swipe layout is shown again only when a pull started this fetch.
        if (findViewById<SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing = false
            viewHideShow(R.id.lay_swipe,true)
        }
    }

    private fun setupSlider(docPos: Int) {
        findViewById<RelativeLayout>(R.id.lay_doc_full_outside).visibility = View.VISIBLE
        // Captured so that pages built later by the listener index this list even if a refresh
        // reassigns docList.
        val tempList = docList
        findViewById<CarouselView>(R.id.carouselView_doc).setCurrentItem(docPos)
        findViewById<CarouselView>(R.id.carouselView_doc).setViewListener { position ->
            val tempData: UserDoc = tempList[position]
            val customView: View =
                layoutInflater.inflate(R.layout.item_onboarding, null)
            Glide.with(this).load(tempData.url)
                .placeholder(getDrawable(R.drawable.doc_placeholder))
                .into(customView.findViewById<AppCompatImageView>(R.id.img_onboard))
            customView.findViewById<AppCompatTextView>(R.id.tv_onboard_heading).visibility =
                View.GONE
            customView.findViewById<AppCompatTextView>(R.id.tv_onboard_desc).visibility = View.GONE
            customView
        }
        findViewById<CarouselView>(R.id.carouselView_doc).setPageCount(tempList.size)
        // The jump is repeated after setPageCount so the tapped index, for example 2 of 5
        // documents, applies to the pages for this list.
        findViewById<CarouselView>(R.id.carouselView_doc).setCurrentItem(docPos)
    }
}
