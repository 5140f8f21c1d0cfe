/*
 * Shows the user's notifications in a swipe-to-refresh list and lets them delete one or all of
 * them. getAllNotif fetches the list, and handleResponseData either fills the adapter and keeps a
 * copy in notifs or shows the empty layout. Deletions update notifs and the adapter locally and
 * send the delete request without waiting for its reply. Any 401 reply asks BaseActivity to
 * refresh the token, passing a JSON tag that names the call, and refreshTokenResponse replays that
 * call by its tag.
 */
package com.jalviren.customer.Activities.notif_inbox

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jalviren.customer.API.RetrofitClientApi
import com.jalviren.customer.Adapter.NotifAdapter
import com.jalviren.customer.R
import com.jalviren.customer._base.BaseActivity
import com.jalviren.customer.model.notif_model.NotifModel
import com.jalviren.customer.model.notif_model.Notification

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotifActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, NotificationClick {
    private var adapter: NotifAdapter? = null
    /**
     * Local copy of the loaded notifications with nulls removed. Clear-all and single deletes read
     * and replace it, and it decides when the empty layout is shown.
     */
    private var notifs: List<Notification>? = mutableListOf()
    var context: Context = this@NotifActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_notif)
        super.onCreate(savedInstanceState)
        setupRv()
        findViewById<SwipeRefreshLayout>(R.id.lay_swipe).setOnRefreshListener(this)
        setClearAll()
    }

    private fun setClearAll() {
        findViewById<AppCompatTextView>(R.id.tv_clear_all).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_clear_all).setOnClickListener {
            // Nothing happens when no notifications are loaded. Otherwise the success message is
            // shown and the list is cleared before the server replies.
            if (!this.notifs.isNullOrEmpty()) {
                displayMessage(getString(R.string.str_notif_del_success))
                deleteNotif()
                adapter?.clearAll()
                this.notifs = mutableListOf()
                noDataFound()
            }
        }
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.notifications)
    }

    private fun setupRv() {
        // The adapter starts with no data, and getAllNotif later supplies the list through
        // updateList.
        adapter = NotifAdapter(null, this)
        val layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        getAllNotif()
    }

    private fun getAllNotif() {
        setLoading(R.id.lay_notif_shimmer, true)
        RetrofitClientApi.getInstance("https://backend.example/").api.getAllNotif(
            getAuthToken(),getAppLang()
        ).enqueue(object : Callback<NotifModel> {
            override fun onResponse(call: Call<NotifModel>, response: Response<NotifModel>) {
                // The shimmer and refresh spinner stop on any reply or failure, so the swipe
                // layout is shown again. Only codes 200 and 401 are handled, and any other code
                // leaves the current list as it is.
                stopRefresh()
                when (response.code()) {
                    200 -> {
                        handleResponseData(response)
                    }

                    401 -> refreshAccessToken(JSONObject().put("tag", "getAllNotif"))
                }
            }

            override fun onFailure(call: Call<NotifModel>, t: Throwable) {
                stopRefresh()
            }

        })
    }

    private fun deleteNotif(notifId: String = "") {
        RetrofitClientApi.getInstance("https://backend.example/").api.delNotif(
            getAuthToken(), notifId,getAppLang()
        ).enqueue(object : Callback<NotifModel> {
            override fun onResponse(call: Call<NotifModel>, response: Response<NotifModel>) {
                Log.d("delete Notif", response.body().toString())
                if (response.code() == 401) {
                    // The id goes into the tag object so that the retry after the token refresh
                    // deletes the same notification.
                    refreshAccessToken(JSONObject().put("tag", "deleteNotif").put("id", notifId))
                }
            }

            override fun onFailure(call: Call<NotifModel>, t: Throwable) {
                Log.d("delete Notif failure", t.message.toString())
            }

        })
    }

    fun handleResponseData(response: Response<NotifModel>) {
        if (response.isSuccessful) {
            val notifsResponse = response.body()?.notifications
            if (notifsResponse.isNullOrEmpty()) {
                noDataFound()
            } else {
                findViewById<RelativeLayout>(R.id.errorLayoutNotif).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                // notifs gets only the non-null entries, while the adapter is given the response
                // list as received.
                this.notifs = notifsResponse.filterNotNull()
                adapter?.updateList(notifsResponse)
            }
        } else {
            noDataFound()
        }
    }

    fun noDataFound() {
        findViewById<RelativeLayout>(R.id.errorLayoutNotif).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
    }

    override fun onDelNotifClick(item: Notification?) {
        // A null item has a null id, which toString turns into the text "null". Every entry with
        // the matching id is then removed locally, whatever the server answers.
        deleteNotif(item?.id.toString())
        displayMessage(getString(R.string.str_notif_del_success))
        this.notifs = this.notifs?.filter { it.id != item?.id }?.toMutableList()
        adapter?.updateList(this.notifs)
        if (this.notifs.isNullOrEmpty()) {
            noDataFound()
        }
    }

    override fun onRefresh() {
        getAllNotif()
        // The swipe layout is hidden while loading, and stopRefresh shows it again when the call
        // ends.
        viewHideShow(R.id.lay_swipe, false)
    }

    private fun stopRefresh() {
        setLoading(R.id.lay_notif_shimmer, false)
        if (findViewById<SwipeRefreshLayout>(R.id.lay_swipe) != null) {
            if (findViewById<SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing) {
                findViewById<SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing = false
            }
            viewHideShow(R.id.lay_swipe, true)
        }
    }

    override fun refreshTokenResponse(tokenObj: JSONObject) {
        try {
            // A missing tag or id throws and is swallowed, so that call is not retried. Unknown
            // tags are ignored.
            val tag = tokenObj.getString("tag")
            if (tag == "getAllNotif") {
                getAllNotif()
            } else if (tag == "deleteNotif") {
                deleteNotif(tokenObj.getString("id"))
            }
        } catch (e: Exception) {
        }
    }
}
