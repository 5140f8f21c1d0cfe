/*
 * Shows the subscription packages fetched from the backend, lets the user subscribe to the
 * selected package or cancel the current subscription, and links to card management. setupRv
 * builds the adapter and starts the first fetch. Every list result passes through
 * handleResponseData, which switches between the error layout and the list and sets the cancel
 * button. The subscribe and cancel buttons open a confirmation dialog whose yes button runs
 * setSubscription or cancelSubscription. On a 401, refreshAccessToken receives a JSON tag, and
 * refreshTokenResponse dispatches on the same tag names to repeat the matching request.
 */
package com.jalviren.customer.Activities.subscription

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jalviren.customer.API.RetrofitClientApi
import com.jalviren.customer.Activities.ManageCardActivity
import com.jalviren.customer.Models.subsc_model.SubscPackage
import com.jalviren.customer.Models.subsc_model.SubscriptionResponse
import com.jalviren.customer.R
import com.jalviren.customer.Utils.Utilities
import com.jalviren.customer._base.BaseActivity

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubscriptionActivity : BaseActivity(),OnItemClickListener,SwipeRefreshLayout.OnRefreshListener{

    /**
     * Holds the activity itself, and setupRv uses it to build the LinearLayoutManager.
     */
    var context: Context =this
    /**
     * This list is handed to the adapter at construction, and later results go through
     * adapter.updateList instead of this field.
     */
    var packages= mutableListOf<SubscPackage>()
    var adapter:SubscAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is inflated before super.onCreate, so the views already exist when the base
        // class runs its setup.
        setContentView(R.layout.activity_subscription)
        super.onCreate(savedInstanceState)

        // Besides wiring the list, this starts the first getSubscList request.
        setupRv()
        findViewById<SwipeRefreshLayout>(R.id.lay_swipe).setOnRefreshListener(this);
        val context=this
        findViewById<AppCompatButton>(R.id.btn_subscribe).setOnClickListener {
            // The button counts a package as chosen only when the adapter's selected package has
            // is_sub true. A null adapter or null selection gives false and shows the prompt
            // message.
            val isPackageSelected=adapter?.selectedPackage?.is_sub==true
            if(isPackageSelected){
                context.showCnfrmDialog("subscribe")
            }else{
                context.displayMessage(context.getString(R.string.str_sel_pkg))
            }

        }

        findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener {
            context.showCnfrmDialog("cancel_sub")
        }

        findViewById<AppCompatTextView>(R.id.tv_change_card).visibility=View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_change_card).setOnClickListener {
            startActivity(Intent(context,ManageCardActivity::class.java))
        }
    }

    /**
     * Tags come from setSubscription (which also stores pkgId), cancelSubscription and
     * handleErrorResponse. A tag not listed here is ignored.
     */
    override fun refreshTokenResponse(tokenObj: JSONObject) {
        val tag=tokenObj.get("tag")
        when(tag){
            "setSubscription"->{
                setSubscription(tokenObj.getString("pkgId"))
            }
            "cancelSubscription"->{
                cancelSubscription()
            }
            "getSubscList"->{
                getSubscList()
            }
        }
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.subscription)
    }

    override fun onSubscItemClick(itemPackage: SubscPackage) {

    }

    /**
     * Must run after setContentView, because it looks up the RecyclerView by id.
     */
    fun setupRv(){
        adapter= SubscAdapter(packages,this)
        val manager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager=manager
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recyclerView).adapter=adapter
        getSubscList()
    }

    /**
     * Shows the shimmer, fetches the list for the current language and hands the response to
     * handleResponseData. That method handles an HTTP 401 by refreshing with the tag getSubscList.
     */
    private fun getSubscList(){
        setLoading(R.id.lay_subsc_shimmer,true)
        val authToken=getAuthToken()
        RetrofitClientApi.getInstance("https://backend.example/").getApi().getSubList(authToken,getAppLang())
            .enqueue(object: Callback<SubscriptionResponse> {
                override fun onResponse(
                    call: Call<SubscriptionResponse>,
                    response: Response<SubscriptionResponse>
                ) {
                    // Only the list fetch ends a pull-to-refresh, since only onRefresh starts one.
                    stopRefresh()
                    setLoading(R.id.lay_subsc_shimmer,false)
                    handleResponseData(response)
                    Utilities.print("Response",response.toString())
                }
                override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                    stopRefresh()
                    setLoading(R.id.lay_subsc_shimmer,false)
                    // A network failure is only logged, so the screen keeps whatever list it
                    // showed before.
                    Log.v("TAG",t.localizedMessage?.toString() ?: "")
                }
            })
    }

    /** Update subscription */
    private fun setSubscription(pkgId:String){
        // Starts the subscribe request for pkgId. The same pkgId goes into the refresh JSON so
        // that a retry after a token refresh subscribes to the same package.
        setLoading(R.id.lay_subsc_shimmer,true)
        val authToken=getAuthToken()
        RetrofitClientApi.getInstance("https://backend.example/").getApi().setSubsc(authToken,pkgId,getAppLang())
            .enqueue(object: Callback<SubscriptionResponse> {
                override fun onResponse(
                    call: Call<SubscriptionResponse>,
                    response: Response<SubscriptionResponse>
                ) {
                    setLoading(R.id.lay_subsc_shimmer,false)
                    Utilities.print("Response",response.body().toString())
                    // Branches on the status field in the body, or on the HTTP code when there is
                    // no body. A 401 here starts a token refresh, and 450 sends the user to add a
                    // card. Other values fall through silently.
                    when(response.body()?.status ?: response.code()){
                        // The status in the body wins over the HTTP code. For example, HTTP 200
                        // with body status 450 opens the card screen, not this branch.
                        200->{
                            handleResponseData(response)
                            updateCancelVisiblity(true)
                        }
                        401->{
                            refreshAccessToken(JSONObject().put("tag","setSubscription").put("pkgId",pkgId))
                        }
                        450->{
                            gotoAddCardScreen() //Add card detail
                        }
                        500->{
                            displayMessage(getString(R.string.something_went_wrong))
                        }
                    }
                    // Runs after every branch, so a 401 can show the server message while the
                    // token refresh and retry are still under way.
                    response.body()?.message?.let { displayMessage(it) }
                }
                override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                    setLoading(R.id.lay_subsc_shimmer,false)
                    Utilities.print("Response",t.localizedMessage?.toString() ?: "")
                    displayMessage(getString(R.string.something_went_wrong))
                }
            })
    }

    /** Add card detail */
    private fun gotoAddCardScreen(){
        // Clears the selection, so after coming back from the card screen the user must pick a
        // package again before the subscribe button passes its check.
        adapter?.unCheckAllPackage()
        val intent = Intent(this, ManageCardActivity::class.java)
        startActivity(intent)
    }

    /** Cancel subscription */
    private fun cancelSubscription(){
        // Follows the same pattern as setSubscription but branches only on 200 and 401. Other
        // statuses just show the body message, if there is one.
        setLoading(R.id.lay_subsc_shimmer,true)
        val authToken=getAuthToken()
        RetrofitClientApi.getInstance("https://backend.example/").getApi().cancelSubsc(authToken,getAppLang())
            .enqueue(object: Callback<SubscriptionResponse> {
                override fun onResponse(
                    call: Call<SubscriptionResponse>,
                    response: Response<SubscriptionResponse>
                ) {
                    setLoading(R.id.lay_subsc_shimmer,false)
                    Utilities.print("Response",response.body().toString())
                    when(response.body()?.status ?: response.code()){
                        200->{
                            handleResponseData(response)
                            // This is the only place the cancel button is hidden.
                            // handleNonEmptyPackages can only show it.
                            updateCancelVisiblity(false)
                        }
                        401->{
                            refreshAccessToken(JSONObject().put("tag","cancelSubscription"))
                        }
                    }
                    response.body()?.message?.let { displayMessage(it) }
                }
                override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                    setLoading(R.id.lay_subsc_shimmer,false)
                    t.localizedMessage?.let { Log.v("TAG",it.toString()) }
                    Utilities.print("Response",t.localizedMessage?.toString() ?: "")
                    displayMessage(getString(R.string.something_went_wrong))
                }
            })
    }

    /**
     * Branches on the HTTP result (2xx), not on the status in the body. A successful response with
     * a null body gives null packages, which shows the empty layout.
     */
    fun handleResponseData(response: Response<SubscriptionResponse>) {
        if (response.isSuccessful) {
            val packages = response.body()?.packages
            if (packages.isNullOrEmpty()) {
                handleEmptyPackages()
            } else {
                handleNonEmptyPackages(packages, response.body())
            }
        } else {
            handleErrorResponse(response.code())
        }
    }

    /**
     * Shows the error layout and hides both the list and the subscribe area lay_sub.
     */
    private fun handleEmptyPackages() {
        findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.lay_sub).visibility = View.GONE
    }

    /**
     * Only called with a non-empty list, but the parameter stays nullable to match
     * adapter.updateList.
     */
    private fun handleNonEmptyPackages(packages: List<SubscPackage>?, subscriptionResponse: SubscriptionResponse?) {
        findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.lay_sub).visibility = View.VISIBLE

        /** Update package list to adapter*/
        adapter?.updateList(packages)

        /** Display Cancel button if user is already subscribed */
        if (subscriptionResponse?.is_sub == true) {
            updateCancelVisiblity(true)
        }
        /** Display Subscription expire note */
        if (subscriptionResponse?.is_trial == true && subscriptionResponse.trial_expires.isNotEmpty()) {
            findViewById<TextView>(R.id.sub_expire_note).text = subscriptionResponse.trial_expires
            findViewById<TextView>(R.id.sub_expire_note).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.sub_expire_note).visibility = View.GONE
        }

        /** Display Subscribe button */
        findViewById<AppCompatButton>(R.id.btn_subscribe).visibility = View.VISIBLE
    }

    /**
     * A 401 asks for a token refresh tagged getSubscList. Every other non-2xx code, for example
     * 404 or 500, falls back to the empty layout.
     */
    private fun handleErrorResponse(code: Int) {
        when (code) {
            401 -> {
                refreshAccessToken(JSONObject().put("tag", "getSubscList"))
            }
            else -> {
                handleEmptyPackages()
            }
        }
    }

    /**
     * The cancel button and its spacer always change together, so the subscribe button keeps its
     * spacing.
     */
    override fun updateCancelVisiblity(isCancelVisible:Boolean){
        if (isCancelVisible){
            findViewById<AppCompatButton>(R.id.btn_cancel).visibility=View.VISIBLE
            findViewById<Space>(R.id.space).visibility=View.VISIBLE
        }else{
            findViewById<AppCompatButton>(R.id.btn_cancel).visibility=View.GONE
            findViewById<Space>(R.id.space).visibility=View.GONE
        }
    }

    /** Show confirmation dialog*/
    fun showCnfrmDialog(type:String){
        // Any type other than "cancel_sub" gets the subscribe confirmation text.
        val message=
            if (type=="cancel_sub") getString(R.string.str_cnfrm_cancel_subsc)
            else getString(R.string.str_cnfrm_subsc)

        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
            .setCancelable(false)
        builder.setNegativeButton(getString(R.string.no)) { dialog, id ->
            // Dismiss the dialog
            dialog.dismiss()
        }
        builder.setPositiveButton(getString(R.string.yes)) { dialog, id ->
            if(type=="cancel_sub") {
                cancelSubscription()
            }else{
                // The selected package id is sent as a string and becomes the pkgId that is passed
                // on to the request and the refresh tag.
                setSubscription(adapter!!.selectedPackage.id.toString())
            }
        }

        val dialog: AlertDialog = builder.create()
        // The colours are applied once the dialog is shown, because the dialog buttons are created
        // only when it is shown.
        dialog.setOnShowListener {
            val colorButtonPos: Int = ContextCompat.getColor(this, R.color.colorAccent)
            val colorButtonNeg: Int = ContextCompat.getColor(this, R.color.colorAccent)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorButtonPos)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorButtonNeg)
        }
        dialog.show()
    }

    /**
     * Hides the swipe layout while reloading. stopRefresh shows it again when the response or the
     * failure arrives.
     */
    override fun onRefresh() {
        viewHideShow(R.id.lay_swipe,false)
        getSubscList()
    }

    /**
     * Acts only while a swipe refresh is in progress, so the initial fetch leaves the visibility
     * of lay_swipe untouched.
     */
    fun stopRefresh(){
        if (findViewById<SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing = false
            viewHideShow(R.id.lay_swipe,true)
        }
    }
}
