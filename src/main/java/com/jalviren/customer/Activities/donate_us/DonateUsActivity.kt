/*
 * Lets the user pick or type a donation amount, choose a payment method from a fixed list and send
 * the donation to the server. The currency symbol and the suggested amounts come from shared
 * preferences and fill the three quick buttons. Tapping one of these buttons copies its amount
 * into the input field. The donate button validates the typed amount first; only then does
 * callDonateApi send it with the selected method's id through Retrofit and show the server's
 * message.
 */
package com.jalviren.customer.Activities.donate_us

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalviren.customer.API.RetrofitClientApi
import com.jalviren.customer.Adapter.PaymentMethodAdapter
import com.jalviren.customer.Models.Errorresponse
import com.jalviren.customer.Models.payment_method.PaymentMethodModel
import com.jalviren.customer.PaytmGateway.PaymentMethodId
import com.jalviren.customer.R
import com.jalviren.customer._base.BaseActivity

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DonateUsActivity : BaseActivity() {
    override fun getToolbarTitle(): String {
        return getString(R.string.donate_us)
    }

    /**
     * Created in setUpRv, which onCreate calls after setDataAndListener; callDonateApi reads the
     * chosen method from it.
     */
    lateinit var paymentMethodAdapter: PaymentMethodAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_donate_us)
        super.onCreate(savedInstanceState)
        setDataAndListener()
        setUpRv()
    }

    private fun setDataAndListener() {
        // The symbol is only prefixed to the button labels, and the field gets the bare number.
        // Symbol "$" and suggestion "100" give a button "$100" that writes "100", which
        // validateDonationField can parse.
        val currencySymbol = getSharedPrefValue("currency_symbol")
        findViewById<TextView>(R.id.tv_currency_symbol).text = currencySymbol
        findViewById<AppCompatButton>(R.id.btn_donate_one).text = currencySymbol + getSharedPrefValue("donation_suggestion1")
        findViewById<AppCompatButton>(R.id.btn_donate_two).text = currencySymbol + getSharedPrefValue("donation_suggestion2")
        findViewById<AppCompatButton>(R.id.btn_donate_three).text = currencySymbol + getSharedPrefValue("donation_suggestion3")
        findViewById<AppCompatButton>(R.id.btn_donate_one).setOnClickListener { findViewById<AppCompatEditText>(R.id.et_donation).setText(getSharedPrefValue("donation_suggestion1")) }
        findViewById<AppCompatButton>(R.id.btn_donate_two).setOnClickListener { findViewById<AppCompatEditText>(R.id.et_donation).setText(getSharedPrefValue("donation_suggestion2")) }
        findViewById<AppCompatButton>(R.id.btn_donate_three).setOnClickListener { findViewById<AppCompatEditText>(R.id.et_donation).setText(getSharedPrefValue("donation_suggestion3")) }
        findViewById<AppCompatButton>(R.id.donateBtn).setOnClickListener {
            // The API is called only when the typed amount passes validation; otherwise a message
            // shows and nothing is sent.
            if (validateDonationField()) callDonateApi()
        }
    }

    private fun setUpRv() {
        // The adapter gets the whole fixed list, and the selection is read back from it through
        // getSelectedPayMethod.
        paymentMethodAdapter = PaymentMethodAdapter(getPaymentMethods())
        findViewById<RecyclerView>(R.id.rv_donate).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_donate).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rv_donate).adapter = paymentMethodAdapter
    }

    /**
     * Builds the same 13 entries on every call, in the order they are added, each with its final
     * flag false.
     */
    private fun getPaymentMethods(): List<PaymentMethodModel> {
        val paymentMethods: MutableList<PaymentMethodModel> = mutableListOf()
        with(paymentMethods) {
            add(
                PaymentMethodModel(PaymentMethodId.Stripe, getString(R.string.pay_by_card), R.drawable.stripe, false)
            )
            add(
                PaymentMethodModel(PaymentMethodId.PayPal, getString(R.string.pay_by_paypal), R.drawable.paypal, false)
            )
            add(
                PaymentMethodModel(PaymentMethodId.Flutterwave, getString(R.string.card_mobile_money), R.drawable.fluterwave, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.UPIPayments, getString(R.string.upi_payments), R.drawable.upi, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.Razorpay, getString(R.string.card_upi_netbanking), R.drawable.razorpay, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.MercadoPago, getString(R.string.pay_by_mercado_pago), R.drawable.ic_paymob, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.MTNMobileMoney, getString(R.string.mtn_momo), R.drawable.img_mtn, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.Araka, getString(R.string.mbotepay), R.drawable.img_araka, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.Paydunya, getString(R.string.pay_by_paydunya), R.drawable.img_paydunya, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.PayU, getString(R.string.payu), R.drawable.img_payu, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.STCPay, getString(R.string.stcpay), R.drawable.img_stc_pay, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.PayMob, getString(R.string.paymob), R.drawable.ic_paymob, false),
            )
            add(
                PaymentMethodModel(PaymentMethodId.Mlajan, getString(R.string.mlajan), R.drawable.ic_mlajan, false),
            )
        }
        return paymentMethods
    }

    fun validateDonationField(): Boolean {
        val donationAmount = findViewById<AppCompatEditText>(R.id.et_donation).text.toString()
        // An empty field is rejected before parsing, with the same invalid-amount message.
        if (donationAmount.isEmpty()) {
            displayMessage(getString(R.string.invalidamount))
            return false
        }
        val donateVal = donationAmount.toDoubleOrNull()
        if(donateVal==null||donateVal<=0.0){
            displayMessage(getString(R.string.invalidamount))
            return false
        }
        return true
    }

    fun callDonateApi(){
        // May be null when no method is chosen; the call below then sends an empty string as the
        // method name.
        val selectedMethod=paymentMethodAdapter.getSelectedPayMethod()
        // The loader shows before the request and is dismissed in both callbacks, so it closes on
        // any reply or failure.
        getProgressLoader().show()
        // The amount is sent as the typed text, not the parsed Double, so "12.50" stays "12.50".
        val donationAmount = findViewById<AppCompatEditText>(R.id.et_donation).text.toString()
        RetrofitClientApi.getInstance().getApi().donate(getAuthToken(), donationAmount, selectedMethod?.id?.name ?: "", getAppLang())
            .enqueue(object : Callback<Errorresponse> {
                override fun onResponse(call: Call<Errorresponse>, response: Response<Errorresponse>) {
                    getProgressLoader().dismiss()
                    // Retrofit leaves body() null for non-2xx replies, so those show the generic
                    // text instead of a server message.
                    displayMessage(response.body()?.message ?: getString(R.string.something_went_wrong))
                }

                override fun onFailure(call: Call<Errorresponse>, t: Throwable) {
                    getProgressLoader().dismiss()
                    displayMessage(getString(R.string.something_went_wrong))
                }
            })
    }

    /**
     * No request on this screen asks for a token refresh, so there is nothing to resume.
     */
    override fun refreshTokenResponse(tokenObj: JSONObject) {}
}
