/*
 * Shows a list of drivers fetched from a backend URL. Each subclass supplies that URL plus the
 * layout, error image, error text and adapter item type. On creation it sets up the RecyclerView
 * and asks FavBlockDriverApiClient for the list. The client reports back through the listener
 * methods here, which fill the adapter or show the error layout, and which stop the shimmer and
 * swipe indicators. Swipe-to-refresh, a driver state change and a token refresh tagged
 * "makeApiCall" each start another call.
 */
package com.jalviren.customer.Activities.fav_block_driver

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jalviren.customer.Activities.faq.FavBlockDriverAdapter
import com.jalviren.customer.Models.fav_driver_model.Provider
import com.jalviren.customer.Models.fav_driver_model.ProviderResponse
import com.jalviren.customer.R
import com.jalviren.customer._base.BaseActivity
import kotlinx.android.synthetic.main.activity_fav_block_driver.*
import org.json.JSONObject
import retrofit2.Response

abstract class BaseBlockFavDriverActivity : BaseActivity(),
    IBlockOrFavDriverApiClientListener,
    SwipeRefreshLayout.OnRefreshListener {

    abstract fun getLayoutId(): Int
    abstract fun getErrorImg(): Int
    abstract fun getItemType(): Int
    abstract fun getApiUrl(): String
    abstract fun getErrorMsg(): String

    private lateinit var adapter: FavBlockDriverAdapter
    private var favDriverList: List<Provider>? = null

    val favDriverApiClient : FavBlockDriverApiClient

    /**
     * The activity itself, handed to the adapter as well as to the API client.
     */
    val favDriverListener: IBlockOrFavDriverApiClientListener = this

    /**
     * Runs after both property initializers above, so favDriverListener already holds this
     * activity when the client is built.
     */
    init {
        favDriverApiClient = FavBlockDriverApiClient(favDriverListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(getLayoutId())
        super.onCreate(savedInstanceState)
        setupRv()
        lay_swipe.setOnRefreshListener(this)
    }

    private fun setupRv() {
        adapter = FavBlockDriverAdapter(
            this@BaseBlockFavDriverActivity,
            favDriverListener,
            null,
            getItemType()
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        // First load is sent with no provider id, so a 200 reply reaches handleResponseData.
        favDriverApiClient.makeApiCall(
            apiUrl = getApiUrl(),
            auth = getAuthToken(),
            lang = getAppLang()
        )
    }

    override fun handleResponseData(response: Response<ProviderResponse>) {
        val responseData = response.body()?.providers
        // A missing body, a null providers field or an empty list all lead to the error layout.
        if (responseData != null && responseData.isNotEmpty()) {
            errorLayoutFavDriver.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

            this.favDriverList = responseData
            adapter.updateList(responseData)
        } else {
            noDataFound()
        }
    }

    override fun noDataFound() {
        error_image.setImageResource(getErrorImg())
        errorLayoutFavDriver.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tv_no_faq.text = getErrorMsg()
    }

    override fun onRefresh() {
        // Hides the swipe layout while the reload runs; stopRefresh shows it again once the call
        // finishes or fails.
        viewHideShow(R.id.lay_swipe, false)
        favDriverApiClient.makeApiCall(
            apiUrl = getApiUrl(),
            auth = getAuthToken(),
            lang = getAppLang()
        )
    }

    override fun stopRefresh() {
        // stop animating Icon once refresh is finished
        setLoading(false)
        // setLoading(false) runs after every finished call, but the swipe layout is restored only
        // when a swipe gesture is still marked as refreshing.
        if (lay_swipe != null && lay_swipe.isRefreshing) {
            lay_swipe.isRefreshing = false
            viewHideShow(R.id.lay_swipe, true)
        }
    }

    /**
     * Called by the client on a 401; the tag is what refreshTokenResponse checks to decide whether
     * to retry the list call.
     */
    override fun refreshAccessToken() {
        super.refreshAccessToken(
            JSONObject().put(
                "tag",
                "makeApiCall"
            )
        )
    }

    override fun refreshTokenResponse(tokenObj: JSONObject) {
        try {
            // The retry always re-requests the full list without a provider id, even if the call
            // that got the 401 carried one.
            if (tokenObj.getString("tag") == "makeApiCall") {
                favDriverApiClient.makeApiCall(
                    apiUrl = getApiUrl(),
                    auth = getAuthToken(),
                    lang = getAppLang()
                )
            }
        } catch (e: Exception) {
            print(e.message)
        }
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            setVisibility(R.id.shimmer_layout_fav_block, View.VISIBLE)
        } else{
            setVisibility(R.id.shimmer_layout_fav_block, View.GONE)
        }
    }

    /**
     * The provider id is sent to the same URL; because it is non-empty, a 200 reply is not passed
     * to handleResponseData, so this call alone does not reload the shown list.
     */
    override fun onDriverFavoriteStateChanged(providerId: String) {
        favDriverApiClient.makeApiCall(
            apiUrl = getApiUrl(),
            auth = getAuthToken(),
            provider_id = providerId,
            lang = getAppLang()
        )
    }

}
