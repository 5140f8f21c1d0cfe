/*
 * Shows a list of FAQs fetched from the server in a RecyclerView, with a shimmer loader and
 * swipe-to-refresh. Setup builds the list with an empty FaqAdapter and starts the first request.
 * Every request, whether initial, pulled or retried, goes through getFaqsApi, whose callback stops
 * the loaders and hands a 200 response to handleResponseData. A 401 asks the base activity to
 * refresh the access token, tagging the call so that refreshTokenResponse can repeat it once a new
 * token arrives. An empty or unsuccessful load swaps the list for the error layout.
 */
package com.jalviren.customer.Activities.faq

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jalviren.customer.API.RetrofitClientApi
import com.jalviren.customer.R
import com.jalviren.customer._base.BaseActivity
import com.jalviren.customer.model.notif_model.FAQ
import com.jalviren.customer.model.notif_model.FaqModel

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FaqActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    var context: Context = this@FaqActivity
    /**
     * Holds the last non-empty list shown; each successful load replaces it rather than merging
     * into it.
     */
    private var faqs: List<FAQ>? = ArrayList()
    private var adapter: FaqAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_faq)
        super.onCreate(savedInstanceState)

        setupRv()
        findViewById<SwipeRefreshLayout>(R.id.lay_swipe).setOnRefreshListener(this)
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.faq)
    }

    private fun setupRv() {
        // The adapter starts with no list, so it shows zero rows until updateList is called from
        // handleResponseData.
        adapter = FaqAdapter(null)
        val layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        getFaqsApi()
    }

    private fun getFaqsApi() {
        // The shimmer is shown for every request, and stopRefresh hides it again on any response
        // and on failure.
        setLoading(R.id.lay_shimmer_faq, true)
        RetrofitClientApi.getInstance("https://customer-app.example/api/user/faqs/").getApi().getFaqs(getAuthToken(), getAppLang()).enqueue(
            object : Callback<FaqModel> {
                override fun onResponse(call: Call<FaqModel?>, response: Response<FaqModel?>) {
                    stopRefresh()
                    // Only 200 and 401 are handled; any other code just stops the loaders and
                    // leaves the list or error layout as it was.
                    when (response.code()) {
                        200 -> {
                            handleResponseData(response)
                        }

                        401 -> {
                            // The tag names the call to repeat; refreshTokenResponse compares it
                            // with "getFaqsApi" and reruns this request on a match.
                            refreshAccessToken(JSONObject().put("tag", "getFaqsApi"))
                        }
                    }
                }

                override fun onFailure(call: Call<FaqModel?>, t: Throwable) {
                    stopRefresh()
                }
            }
        )
    }

    fun handleResponseData(response: Response<FaqModel?>) {
        if (response.isSuccessful) {
            // Null entries are dropped before the empty check, so a body holding only nulls shows
            // the no-data layout just like a missing list.
            val faqList = response.body()?.getFaq()?.filterNotNull()
            if (faqList != null && faqList.isNotEmpty()) {
                findViewById<RelativeLayout>(R.id.errorLayoutNotif).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                faqs = faqList
                adapter?.updateList(faqs)
            } else {
                noDataFound()
            }
        } else {
            noDataFound()
        }
    }

    fun noDataFound() {
        // Nullable lookups let this run without throwing even if one of these views is absent from
        // the layout.
        findViewById<RelativeLayout?>(R.id.errorLayoutNotif)?.visibility = View.VISIBLE
        findViewById<RecyclerView?>(R.id.recyclerView)?.visibility = View.GONE
        findViewById<AppCompatTextView?>(R.id.tv_no_faq)?.text = getString(R.string.str_no_faq)
    }

    override fun onRefresh() {
        getFaqsApi()
        viewHideShow(R.id.lay_swipe, false)
    }

    private fun stopRefresh() {
        setLoading(R.id.lay_shimmer_faq, false)
        findViewById<SwipeRefreshLayout?>(R.id.lay_swipe)?.let {
            // The swipe layout is shown again only when a pull-to-refresh was in progress, undoing
            // the hide made in onRefresh.
            if (findViewById<SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing) {
                findViewById<SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing = false
                viewHideShow(R.id.lay_swipe, true)
            }
        }
    }

    override fun refreshTokenResponse(tokenObj: JSONObject) {
        try {
            // getString throws when "tag" is absent, and the catch lets such a response pass
            // quietly; other tags are ignored here.
            if (tokenObj.getString("tag") == "getFaqsApi")
                getFaqsApi()
        } catch (e: Exception) {
        }
    }
}
