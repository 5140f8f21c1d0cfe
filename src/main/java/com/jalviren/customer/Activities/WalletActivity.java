/*
 * Runs the wallet screen: it shows the server wallet balance and reward points, loads saved cards,
 * lets the user type or pick a suggested amount, and tops the wallet up through whichever payment
 * gateways the stored settings flags enable. onClick sets PaymentType and starts the chosen
 * gateway. Gateway success arrives through onActivityResult, a listener or an interface callback
 * and leads to addMoneyToWallet, which reports the amount and PaymentType to the server. The card
 * path instead opens a bottom sheet and calls addMoney with the default card. The amount is read
 * from money_et both when a gateway starts and when the credit is sent, so the field must keep its
 * value until the server replies. A 401 reply calls refreshAccessToken with a tag, and
 * refreshTokenResponse uses that tag to rerun the request with the new session_token.
 */
package com.jalviren.customer.Activities;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.jalviren.customer.Activities.payment_gateway.MlajanPg;
import com.jalviren.customer.Activities.payment_gateway.MobileMoney;
import com.jalviren.customer.Activities.payment_gateway.PayDunyaPG;
import com.jalviren.customer.Activities.payment_gateway.PayMobPg;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.Models.CardInfo;
import com.jalviren.customer.R;
import com.jalviren.customer.Utils.Utilities;
import com.jalviren.customer._base.BaseActivity;
import com.jalviren.customer.interfaces.IMobileMoneyPayment;
import com.jalviren.customer.interfaces.IPayGatewayResponse;
import com.jalviren.customer.interfaces.IPayMob;
import com.jalviren.customer.interfaces.IwalletBalance;
import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RaveUiManager;
import com.flutterwave.raveandroid.rave_java_commons.RaveConstants;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;
import com.koushikdutta.ion.Ion;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so that gateway helpers, Razorpay Checkout and the
 * balance-sharing view can call back into this screen, where the callbacks update balance_tv and
 * credit the wallet.
 */
public class WalletActivity extends BaseActivity implements View.OnClickListener, PaymentResultListener, IwalletBalance, IPayGatewayResponse, IMobileMoneyPayment, IPayMob {
    /**
     * Request code for AddCardActivity; a RESULT_OK result with isAdded true makes
     * onActivityResult reload the cards.
     */
    private final int ADD_CARD_CODE = 435;
    TextView balance_tv;
    boolean loading;
    /**
     * Default card chosen by getCards (the one with is_default 1); it stays null until cards load,
     * and while it is null the add_money button only shows the select-card message.
     */
    private CardInfo cardInfo;
    /**
     * Every card from each getCards response is appended here.
     */
    private ArrayList<CardInfo> cardInfoArrayList;
    /**
     * Card bottom sheet; back and home close it first while it is visible.
     */
    private RelativeLayout lnrAddmoney;
    private RadioButton stripe, razorpay , mpRadio, flutterwave;
    private ImageView mpImg, flutterwaveimg;
    private EditText money_et;
    private TextView lblCardNumber;
    private AppCompatButton one, two, three, add_fund_button;
    private RadioGroup paymentgroup;
    /**
     * Currency symbol from the last balance response; it is empty until getBalance succeeds, so
     * success messages shown before that carry no symbol.
     */
    private String currency = "";
    private Context context;
    /**
     * Token sent in every Authorization header; refreshTokenResponse reloads it from SharedHelper
     * before retrying.
     */
    private String session_token;
    private int selectedPosition = 0;
    /**
     * Request code whose result must carry a success extra equal to true, ignoring case, for the
     * wallet to be credited.
     */
    public static int PAY_MOB_REQUEST_CODE = 777;
    private final Utilities utils = new Utilities();
    /**
     * Amount parsed from money_et when the card sheet opens; set to zero when Add Fund is pressed
     * with an empty field.
     */
    double update_amount;
    /**
     * Payment type sent by addMoneyToWallet; onClick sets it before starting a gateway, because
     * the credit request reads it only later, when the gateway reports success.
     */
    private String PaymentType = "CARD";
    private ImageView paypalimg, stripeimg, razorpayimg, upiimg;
    /**
     * Starts true and is cleared by any enabled gateway flag in selectpaymentmethod; nothing shown
     * sets it back to true.
     */
    boolean isOnlyCashPayment = true;

    /**
     * Built afresh on each PayPal payment from the stored client id.
     */
    private static PayPalConfiguration config;
    private static final int PAYPAL_REQUEST_CODE = 7001;
    private RadioButton paypal, upi;
    /**
     * Support number for makeCall; only a value other than empty or the text "null" leads to a
     * permission request.
     */
    String phone = "";
    /**
     * App locale read in onCreate; balances are formatted with it so the decimal separator follows
     * the app language.
     */
    Locale locale;

    /**
     * Binds views, shows the reward-point and wallet-sharing sections only when their flags equal
     * "1", wires the amount suggestion buttons and the card sheet, and restores the saved mobile
     * money account. Data loading is left to onResume, so it also runs when the user comes back
     * from another screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wallet);
        super.onCreate(savedInstanceState);

        locale = Utilities.getAppLocale(getApplicationContext());
        if (SharedHelper.getKey(this, "reward_point_customer").equals("1")) {
            findViewById(R.id.lay_point).setVisibility(View.VISIBLE);
            // The view is built for its side effects; the instance is not kept.
            new PointSystemView(this, this, locale);
        }

        if (SharedHelper.getKey(this, "wallet_sharing").equals("1")) {
            findViewById(R.id.lay_share_balance).setVisibility(SharedHelper.getKey(this, "wallet_sharing").equals("1") ? View.VISIBLE : View.GONE);
            new ShareWalletBalanceView(this, this, this);
        }

        cardInfoArrayList = new ArrayList<>();

        add_fund_button = findViewById(R.id.add_fund_button);
        balance_tv = findViewById(R.id.balance_tv);
        TextView currency_symbol = findViewById(R.id.currency_symbol);
        paymentgroup = findViewById(R.id.paymentgroup);
        context = this;
        currency_symbol.setText(getCurrency());
        money_et = findViewById(R.id.money_et);
        TextView tvChangeCard = findViewById(R.id.tv_change_card_wallet);
        lblCardNumber = findViewById(R.id.lblCardNumber);
        LinearLayout lnrClose = findViewById(R.id.lnrClose);
        lnrAddmoney = findViewById(R.id.lay_pay_by_card);
        one = findViewById(R.id.one);
        two = findViewById(R.id.two);
        three = findViewById(R.id.three);
        AppCompatButton mAddMoney = findViewById(R.id.add_money);
        stripe = findViewById(R.id.stripe);
        paypal = findViewById(R.id.paypal);
        upi = findViewById(R.id.upi);
        razorpay = findViewById(R.id.razorpay);
        razorpayimg = findViewById(R.id.razorpayimg);
        mpRadio = findViewById(R.id.mpradio);
        flutterwave = findViewById(R.id.flutterwave);
        paypalimg = findViewById(R.id.paypalimg);
        stripeimg = findViewById(R.id.stripeimg);
        mpImg = findViewById(R.id.mpimg);
        mpRadio = findViewById(R.id.mpradio);
        flutterwaveimg = findViewById(R.id.flutterwaveimg);
        upiimg = findViewById(R.id.upiimg);

        lnrAddmoney.setVisibility(View.GONE);
        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);

        // Each button shows the currency symbol followed by the stored suggestion, while onClick
        // writes only the bare suggestion into money_et; for example the button shows the symbol
        // then 50, and the field gets 50.
        one.setText(getCurrency() + SharedHelper.getKey(context, "wallet_suggestion1"));
        two.setText(getCurrency() + SharedHelper.getKey(context, "wallet_suggestion2"));
        three.setText(getCurrency() + SharedHelper.getKey(context, "wallet_suggestion3"));

        // The card is charged only after getCards has set cardInfo; without a default card the
        // user is asked to select one.
        mAddMoney.setOnClickListener(v -> {
            if (cardInfo != null) {
                addMoney(cardInfo);
            } else {
                displayMessage(getString(R.string.str_sel_card));
            }
        });

        // Cards are changed in ManageCardActivity; onResume reloads them when the user returns.
        tvChangeCard.setOnClickListener(v -> {
            Intent intent = new Intent(this, ManageCardActivity.class);
            startActivity(intent);
        });

        lnrClose.setOnClickListener(v -> {
            lnrAddmoney.setVisibility(View.GONE);
        });

        add_fund_button.setOnClickListener(this);

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
        // Read once here; refreshTokenResponse replaces it after a token refresh.
        session_token = SharedHelper.getKey(this, "access_token");

        ((EditText) findViewById(R.id.et_mobile_money)).setText(SharedHelper.getKey(this, "mobileMoneyAccount"));
        ((EditText) findViewById(R.id.et_mobile_money)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty edits are not stored, so clearing the field leaves the last saved account
                // in place, and onCreate restores it next time.
                if (editable.length() == 0)
                    return;

                SharedHelper.putKey(WalletActivity.this, "mobileMoneyAccount", editable.toString());
            }
        });

        // The mobile money section needs the mtn or araka flag to equal "1", ignoring case.
        findViewById(R.id.lay_mobile_money).setVisibility(isMobileMoneyActive() ? View.VISIBLE : View.GONE);
    }

    /**
     * True when either mobile money provider flag equals "1", ignoring case; onClick also uses it
     * to decide whether an account number is required.
     */
    private boolean isMobileMoneyActive() {
        return SharedHelper.getKey(context, "araka").equalsIgnoreCase("1") || SharedHelper.getKey(context, "mtn").equalsIgnoreCase("1");
    }

    /**
     * onResume runs on the main thread, so runOnUiThread executes the block at once. Balance,
     * gateway visibility and cards reload on every resume, for example after adding a card or
     * returning from a gateway screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        runOnUiThread(() -> {
            getBalance();
            selectpaymentmethod();
            getCards();

        });
    }

    /**
     * A gateway flag equal to "0", ignoring case, hides that gateway's radio button and logo. Any
     * other value keeps it shown, checks it and clears isOnlyCashPayment. Flags are visited in a
     * fixed order that ends with CARD, so when the buttons share paymentgroup the last enabled one
     * stays checked: the card option whenever its flag is on.
     */
    private void selectpaymentmethod() {
        if (SharedHelper.getKey(context, "paypal").equalsIgnoreCase("0")) {
            paypalimg.setVisibility(View.GONE);
            paypal.setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            paypal.setChecked(true);
        }

        if (SharedHelper.getKey(context, "rave").equalsIgnoreCase("0")) {
            flutterwaveimg.setVisibility(View.GONE);
            flutterwave.setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            flutterwave.setChecked(true);
        }

        if (SharedHelper.getKey(context, "UPI").equalsIgnoreCase("0")) {
            upi.setVisibility(View.GONE);
            upiimg.setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            upi.setChecked(true);
        }

        if (SharedHelper.getKey(context, "razor").equalsIgnoreCase("0")) {
            razorpay.setVisibility(View.GONE);
            razorpayimg.setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            razorpay.setChecked(true);
        }

        if (SharedHelper.getKey(context, "mercado").equalsIgnoreCase("0")) {
            mpRadio.setVisibility(View.GONE);
            mpImg.setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            mpRadio.setChecked(true);
        }

        if (SharedHelper.getKey(context, "mtn").equalsIgnoreCase("0")) {
            findViewById(R.id.rb_mtn).setVisibility(View.GONE);
            findViewById(R.id.img_mtn).setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            ((RadioButton)findViewById(R.id.rb_mtn)).setChecked(true);
        }

        if (SharedHelper.getKey(context, "araka").equalsIgnoreCase("0")) {
            findViewById(R.id.rb_araka).setVisibility(View.GONE);
            findViewById(R.id.img_araka).setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            ((RadioButton)findViewById(R.id.rb_araka)).setChecked(true);
        }

        if (SharedHelper.getKey(context, "paydunya").equalsIgnoreCase("0")) {
            findViewById(R.id.rb_paydunya).setVisibility(View.GONE);
            findViewById(R.id.img_pay_dunya).setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            ((RadioButton)findViewById(R.id.rb_paydunya)).setChecked(true);
        }

        if (SharedHelper.getKey(context, "stc").equalsIgnoreCase("0")) {
            findViewById(R.id.rb_stc).setVisibility(View.GONE);
            findViewById(R.id.img_stc).setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            ((RadioButton)findViewById(R.id.rb_stc)).setChecked(true);
        }

        if (SharedHelper.getKey(context, "payu").equalsIgnoreCase("0")) {
            findViewById(R.id.rb_payu).setVisibility(View.GONE);
            findViewById(R.id.img_payu).setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            ((RadioButton)findViewById(R.id.rb_payu)).setChecked(true);
        }

        if (SharedHelper.getKey(context, "pay_mob").equalsIgnoreCase("0")) {
            findViewById(R.id.rb_paymob).setVisibility(View.GONE);
            findViewById(R.id.img_paymob).setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            ((RadioButton)findViewById(R.id.rb_paymob)).setChecked(true);
        }

        if (SharedHelper.getKey(context, "mlajan").equalsIgnoreCase("0")) {
            findViewById(R.id.rb_mlajan).setVisibility(View.GONE);
            findViewById(R.id.img_mlajan).setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            ((RadioButton)findViewById(R.id.rb_mlajan)).setChecked(true);
            // The mlajan views are also made visible explicitly, which the other gateways do not
            // do.
            findViewById(R.id.rb_mlajan).setVisibility(View.VISIBLE);
            findViewById(R.id.img_mlajan).setVisibility(View.VISIBLE);
        }


        if (SharedHelper.getKey(context, "CARD").equalsIgnoreCase("0")) {
            stripeimg.setVisibility(View.GONE);
            stripe.setVisibility(View.GONE);
        } else {
            isOnlyCashPayment = false;
            stripe.setChecked(true);
        }

        // With no gateway enabled, the amount hints, the payment method list and the Add Fund
        // button are hidden, and the phone icon is wired to makeCall instead.
        if (isOnlyCashPayment) {
            findViewById(R.id.lay_call_support).setVisibility(View.GONE);
            findViewById(R.id.lay_hint_amt).setVisibility(View.GONE);
            findViewById(R.id.lay_pay_method).setVisibility(View.GONE);
            add_fund_button.setVisibility(View.GONE);
            findViewById(R.id.img_phone).setOnClickListener(v -> makeCall());
        }
    }

    /**
     * Only a non-empty number other than the text "null" leads to a CALL_PHONE permission request
     * with request code 1; otherwise a non-cancelable apology dialog with an ok button is shown.
     */
    public void makeCall() {

        if (this.phone != null && !this.phone.equalsIgnoreCase("null") && !this.phone.equalsIgnoreCase("") && this.phone.length() > 0) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name)).setIcon(R.mipmap.ic_launcher)
                    .setMessage(getString(R.string.sorry_for_inconvinent))
                    .setCancelable(false)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Fetches the user details. On 200 it keeps the currency symbol in the field, then shows and
     * saves the wallet balance to two decimals in the app locale (12.5 becomes 12.50), and shows
     * and saves reward_points. A 401 asks for a token refresh tagged getBalance. A network error
     * resends the same request, and a timeout only shows a message.
     */
    private void getBalance() {
        String url = "https://rides.example/api/user/details?lang=" + getAppLang();
        Ion.with(this).load(url)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(this, "token_type") + " " + session_token).asString().withResponse().setCallback((e, result) -> {
            if (e != null) {
                if (e instanceof TimeoutException) {
                    displayMessage(context.getResources().getString(R.string.please_try_again));
                }
                if (e instanceof NetworkErrorException) {
                    getBalance();
                }
            } else if (result != null) {
                if (result.getHeaders().code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.getResult());
                        currency = jsonObject.optString("currency");
                        // The balance text is the currency followed directly by the amount, with
                        // no space.
                        balance_tv.setText(jsonObject.optString("currency") + String.format(locale, "%.2f", Float.parseFloat(jsonObject.optString("wallet_balance"))));
                        SharedHelper.putKey(context, "wallet_balance",
                                String.format(locale, "%.2f", Float.parseFloat(jsonObject.optString("wallet_balance"))));
                        String balance = jsonObject.optString("reward_points");
                        SharedHelper.putKey(context, "reward_points", balance);
                        ((TextView) findViewById(R.id.points_tv)).setText(balance);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else if (result.getHeaders().code() == 401) {
                    try {
                        refreshAccessToken(new JSONObject().put("tag", "getBalance"));
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * A random UUID with its hyphens removed, giving 32 hexadecimal characters; it serves as the
     * mobile money request_id, so each transfer gets a new one.
     */
    private String generateString() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replaceAll("-", "");
    }

    /**
     * Home goes through onBackPressed, so an open card sheet is closed before the screen is left.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While the card sheet is visible, back only hides it; otherwise the usual back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (lnrAddmoney.getVisibility() == View.VISIBLE) {
            lnrAddmoney.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the saved cards. Every card is appended to cardInfoArrayList, and a card with
     * is_default 1 becomes cardInfo, with its last four digits shown masked and its brand icon
     * set; if several were marked default, the last one in the array wins. A 401 asks for a
     * refresh tagged getCards, and a network error resends the request.
     */
    private void getCards() {
        String url = "https://rides.example/api/user/card?lang=" + getAppLang();
        Ion.with(this).load(url)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(this, "token_type") + " " + session_token).asString().withResponse().setCallback((e, result) -> {
            if (result != null) {
                if (e != null) {
                    if (e instanceof TimeoutException) {
                        displayMessage(context.getResources().getString(R.string.please_try_again));
                    }
                    if (e instanceof NetworkErrorException) {
                        getCards();
                    }
                } else if (result.getHeaders().code() == 200) {
                    try {
                        Utilities.print("Response", result.getResult().toString());
                        JSONArray jsonArray = new JSONArray(result.getResult());
                        CardInfo card;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            card = new CardInfo();
                            card.setCardId(object.optString("card_id"));
                            card.setCardType(object.optString("brand"));
                            card.setLastFour(object.optString("last_four"));
                            cardInfoArrayList.add(card);
                            if (object.optInt("is_default") == 1) {
                                // For last_four 4242 this shows XXXX-XXXX-XXXX-4242.
                                lblCardNumber.setText("XXXX-XXXX-XXXX-" + card.getLastFour());
                                cardInfo = card;
                                setCardIcon(object.optString("brand"));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else if (result.getHeaders().code() == 401) {
                    try {
                        refreshAccessToken(new JSONObject().put("tag", "getCards"));
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Picks the brand image by exact, case-sensitive brand text; any other brand, including
     * another spelling, falls back to the generic card image.
     */
    void setCardIcon(String brand) {
        switch (brand) {
            case "American Express":
                ((ImageView) findViewById(R.id.imgPaymentType)).setImageResource(R.drawable.img_ae);
                break;
            case "MasterCard":
                ((ImageView) findViewById(R.id.imgPaymentType)).setImageResource(R.drawable.visa);
                break;
            case "Visa":
                ((ImageView) findViewById(R.id.imgPaymentType)).setImageResource(R.drawable.visa);
                break;
            default:
                ((ImageView) findViewById(R.id.imgPaymentType)).setImageResource(R.drawable.credit_card);
                break;
        }
    }

    /**
     * Add Fund validates the input, then dispatches on the checked radio id. Each suggestion
     * button turns itself green, resets the other two to black and copies its stored amount into
     * money_et.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.add_fund_button) {
            int id = paymentgroup.getCheckedRadioButtonId();
            // An empty amount stops here; non-empty text is parsed later by each gateway starter.
            if (money_et.getText().toString().isEmpty()) {
                update_amount = 0d;
                Toast.makeText(this, R.string.str_amount_not_zero, Toast.LENGTH_SHORT).show();
            } else if (isMobileMoneyActive() && ((EditText) findViewById(R.id.et_mobile_money)).getText().toString().trim().isEmpty() && (id == R.id.rb_mtn || id == R.id.rb_araka || id == R.id.rb_paydunya)) {
                Toast.makeText(this, R.string.error_enter_mm_acc_numb, Toast.LENGTH_SHORT).show();
            } else {
                // Each radio button is looked up and compared with the checked id; the first match
                // picks the gateway, and no match does nothing.
                RadioButton stripe = findViewById(R.id.stripe);
                RadioButton paypal = findViewById(R.id.paypal);
                RadioButton flw = findViewById(R.id.flutterwave);
                RadioButton upi = findViewById(R.id.upi);
                RadioButton razor = findViewById(R.id.razorpay);
                RadioButton merc = findViewById(R.id.mpradio);
                RadioButton mtn = findViewById(R.id.rb_mtn);
                RadioButton araka = findViewById(R.id.rb_araka);
                RadioButton paydunya = findViewById(R.id.rb_paydunya);
                RadioButton payu = findViewById(R.id.rb_payu);
                RadioButton stc = findViewById(R.id.rb_stc);
                RadioButton rb_paymob = findViewById(R.id.rb_paymob);
                RadioButton rb_mlajan = findViewById(R.id.rb_mlajan);
                // PaymentType is set before each launch because the credit request sent after
                // success reads it.
                if (stripe.getId() == id) {
                    PaymentType = "CARD";
                    stripepayment();

                } else if (paypal.getId() == id) {

                    PaymentType = "PAYPAL";
                    paypalpayment();
                } else if (flw.getId() == id) {
                    PaymentType = "CARD";
                    makeflutterwavePayment();
                } else if (upi.getId() == id) {
                    PaymentType = "UPI";
                    allUPIPayments();
                } else if (razor.getId() == id) {
                    PaymentType = "ONLINE";
                    startrazorpaypayment();
                } else if (merc.getId() == id) {
                    PaymentType = "ONLINE";
                    generatePrefId();
                } else if (mtn.getId() == id) {
                    PaymentType = "ONLINE";
                    new MobileMoney(this, this, this).callMobileMoneyTransfer("https://rides.example/api/user/payment/mtn", getMtnData());
                } else if (araka.getId() == id) {
                    PaymentType = "ONLINE";
                    new MobileMoney(this, this, this).callMobileMoneyTransfer("https://rides.example/api/user/payment/mtn", getMtnData());
                } else if (paydunya.getId() == id) {
                    PaymentType = "ONLINE";
                    new PayDunyaPG(this, this, this).checkout();
                } else if (payu.getId() == id) {
                    PaymentType = "ONLINE";
                    paywithPayU();
                } else if (rb_paymob.getId() == id) {
                    PaymentType = "ONLINE";

                    // PayMob and Mlajan first request a payment key from the server, sending the
                    // amount and a title.
                    new PayMobPg(this, this).callGetPaymentKeyApi("https://rides.example/api/user/paymob-payment", getPayMobData());
                } else if (rb_mlajan.getId() == id) {
                    PaymentType = "ONLINE";

                    new MlajanPg(this, this).callGetPaymentKeyApi("https://rides.example/api/user/mlajan-payment", getMljanData());
                }
            }
        } else if (viewId == R.id.one) {
            one.setTextColor(ContextCompat.getColor(context, R.color.green_700));
            two.setTextColor(ContextCompat.getColor(context, R.color.text_color_black));
            three.setTextColor(ContextCompat.getColor(context, R.color.text_color_black));
            money_et.setText(SharedHelper.getKey(context, "wallet_suggestion1"));
        } else if (viewId == R.id.two) {
            one.setTextColor(ContextCompat.getColor(context, R.color.text_color_black));
            two.setTextColor(ContextCompat.getColor(context, R.color.green_700));
            three.setTextColor(ContextCompat.getColor(context, R.color.text_color_black));
            money_et.setText(SharedHelper.getKey(context, "wallet_suggestion2"));
        } else if (viewId == R.id.three) {
            money_et.setText(SharedHelper.getKey(context, "wallet_suggestion3"));
            one.setTextColor(ContextCompat.getColor(context, R.color.text_color_black));
            two.setTextColor(ContextCompat.getColor(context, R.color.text_color_black));
            three.setTextColor(ContextCompat.getColor(context, R.color.green_700));
        }
    }

    /**
     * Builds the mobile money body. The picker's country code is joined directly to the trimmed
     * account, so code 256 and 700000000 give 256700000000. It also adds an integer amount and a
     * fresh request_id.
     */
    private JsonObject getMtnData() {
        String phone = ((CountryCodePicker) findViewById(R.id.mcpp_account)).getSelectedCountryCode()
                .concat(((EditText) findViewById(R.id.et_mobile_money)).getText().toString().trim());

        JsonObject object = new JsonObject();
        object.addProperty("mobile_number", phone);
        object.addProperty("amount", Integer.valueOf(money_et.getText().toString().trim()));
        object.addProperty("request_id", generateString());

        return object;
    }

    /**
     * The amount must be a whole number, since Integer.valueOf throws on text such as 10.5.
     */
    private JsonObject getPayMobData() {

        JsonObject object = new JsonObject();
        object.addProperty("amount", Integer.valueOf(money_et.getText().toString().trim()));
        object.addProperty("title", getString(R.string.str_recharge_wallet));


        return object;
    }
    /**
     * Same body as getPayMobData, plus type wallet.
     */
    private JsonObject getMljanData() {

        JsonObject object = new JsonObject();
        object.addProperty("amount", Integer.valueOf(money_et.getText().toString().trim()));
        object.addProperty("title", getString(R.string.str_recharge_wallet));
        object.addProperty("type", "wallet");


        return object;
    }

    /**
     * Opens Razorpay Checkout with the stored key, the app name, and the user's stored email and
     * mobile as prefill; the outcome arrives in onPaymentSuccess or onPaymentError. Any failure
     * while building the options or opening Checkout is logged and shown as a generic error.
     */
    public void startrazorpaypayment() {
        Checkout checkout = new Checkout();
        checkout.setKeyID(SharedHelper.getKey(context, "razor_key"));
        checkout.setImage(R.mipmap.ic_launcher);

        try {
            JSONObject options = new JSONObject();
            options.put("name", getResources().getString(R.string.app_name));
            options.put("description", "Add Wallet Amount");
            // The currency is fixed here. The amount below is parsed as an integer and multiplied
            // by 100, so 150 is sent as 15000.
            options.put("currency", "INR");
            options.put("prefill.email", SharedHelper.getKey(context, "email"));
            options.put("prefill.contact", SharedHelper.getKey(context, "mobile"));

            // Razorpay expects the amount in currency subunits
            options.put("amount", ((Integer.parseInt(money_et.getText().toString())) * 100));
            checkout.open(this, options);
        } catch (Exception e) {
            Log.e("TAG", "Error in starting Razorpay Checkout", e);
            displayMessage(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Nothing is charged yet: the amount is recorded and the card bottom sheet expands, and its
     * add_money button then calls addMoney with the default card.
     */
    private void stripepayment() {
        update_amount = Double.parseDouble(money_et.getText().toString().trim());
        lnrAddmoney.setVisibility(View.VISIBLE);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(lnrAddmoney);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Starts the Flutterwave Rave UI with the stored keys, country and currency and the user's
     * name and email; the local currency variable hides the field of the same name. The
     * transaction reference is the email, a space and a random UUID, so each attempt is distinct.
     * The amount may have decimals. The outcome returns to onActivityResult under
     * RAVE_REQUEST_CODE.
     */
    public void makeflutterwavePayment() {
        String email = SharedHelper.getKey(context, "email");
        String firstname = SharedHelper.getKey(context, "first_name");
        String lastname = SharedHelper.getKey(context, "last_name");
        String transcationnumber = email + " " + UUID.randomUUID().toString();
        String publicKey = SharedHelper.getKey(context, "rave_publicKey");
        String encryptionKey = SharedHelper.getKey(context, "rave_encryptionKey");
        String country = SharedHelper.getKey(context, "rave_country");
        String currency = SharedHelper.getKey(context, "rave_currency");
        Log.v("F_Currency", SharedHelper.getKey(context, "rave_currency"));

        double total = Double.parseDouble(money_et.getText().toString());

        new RaveUiManager(this)
                .setAmount(total)
                .setCountry(country)
                .setCurrency(currency)
                .setEmail(email)
                .setfName(firstname)
                .setlName(lastname)
                .setPublicKey(publicKey)
                .setEncryptionKey(encryptionKey)
                .setTxRef(transcationnumber)
                .acceptGHMobileMoneyPayments(true)
                .acceptRwfMobileMoneyPayments(true)
                .acceptUgMobileMoneyPayments(true)
                .acceptZmMobileMoneyPayments(true)
                .acceptAccountPayments(true)
                .acceptAchPayments(true)
                .acceptAccountPayments(true)
                .acceptCardPayments(true)
                .acceptBankTransferPayments(true)
                .acceptMpesaPayments(true)
                .acceptUssdPayments(true)
                .acceptGHMobileMoneyPayments(true)
                .onStagingEnv(false)
                .allowSaveCardFeature(true)
                .initialize();

    }

    /**
     * Charges the typed amount in USD as a sale in the production environment; BigDecimal keeps
     * the decimal text exact, so 10.50 stays 10.50. The result comes back under
     * PAYPAL_REQUEST_CODE.
     */
    private void paypalpayment() {
        // The SDK needs a configuration: the merchant's client id comes with the settings.
        config = new PayPalConfiguration().environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                .clientId(SharedHelper.getKey(context, "paypal_client_id"));
        //Creating a paypalpayment
        PayPalPayment payment = new PayPalPayment(new BigDecimal(money_et.getText().toString()), "USD", "Add Wallet Amount", PayPalPayment.PAYMENT_INTENT_SALE);

        //Creating Paypal Payment activity intent
        Intent intent = new Intent(this, PaymentActivity.class);

        //putting the paypal configuration to the intent
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);

        //Puting paypal payment to the intent
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

        //Starting the intent activity for result
        //the request code will be used on the method onActivityResult
        startActivityForResult(intent, PAYPAL_REQUEST_CODE);
    }

    /**
     * Opens AddCardActivity for a result under ADD_CARD_CODE.
     */
    private void gotoAddCard() {
        startActivityForResult(new Intent(this, AddCardActivity.class), ADD_CARD_CODE);
    }

    /**
     * Request codes are checked in order and only the first matching branch runs. PayMob,
     * Flutterwave and confirmed PayPal results credit the wallet through addMoneyToWallet. Request
     * code 1225 with RESULT_OK charges the current card again through addMoney. Request code 0
     * with result 0 shows the error extra, and an added card triggers getCards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PAY_MOB_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only the text true, ignoring case, credits the wallet; any other value shows the
                // failure message.
                if (data.getStringExtra("success").equalsIgnoreCase("true")) {
                    addMoneyToWallet();
                } else {
                    displayMessage(getString(R.string.str_paymob_pay_fail));
                }
            } else {
                displayMessage(getString(R.string.str_paymob_pay_fail));
            }

        } else if (requestCode == ADD_CARD_CODE) {
            if (resultCode == RESULT_OK && data.getBooleanExtra("isAdded", false)) {
                getCards();
            }
        } else if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                addMoneyToWallet();
            }
        } else if (requestCode == 1225 && resultCode == RESULT_OK) {
            addMoney(cardInfo);
        } else if (requestCode == 0 && resultCode == 0) {
            String error = data.getStringExtra("error");
            Toast.makeText(this, "Error: " + error, Toast.LENGTH_LONG).show();
        } //Result code for paypal initialization
        else if (requestCode == PAYPAL_REQUEST_CODE) {
            //If the result is OK i.e. user has not canceled the payment
            if (resultCode == RESULT_OK) {
                //Getting the payment confirmation
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);

                //if confirmation is not null
                if (confirm != null) {
                    // Any non-null confirmation is taken as a completed payment; nothing from it
                    // is sent on.
                    addMoneyToWallet();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Cancel", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Toast.makeText(this, "Invalid", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Charges the given card, with the progress loader shown until the reply arrives. On 200 it
     * updates balance_tv and the stored balance from user.wallet_balance, closes the card sheet
     * and reports the amount. Other codes show the card error, and a 401 also asks for a refresh
     * tagged addMoney with the card attached so the retry charges the same card. A network error
     * resends with the same card.
     */
    private void addMoney(CardInfo cardInfo) {
        progressLoader.show();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("card_id", cardInfo.getCardId());
        // The amount goes as the raw text, unlike the integer amounts in the mobile money bodies.
        jsonObject.addProperty("amount", money_et.getText().toString());
        String url = "https://rides.example/api/user/add/money?lang=" + getAppLang();
        Ion.with(this).load(url)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(this, "token_type") + " " + session_token)
                .setJsonObjectBody(jsonObject)
                .asString().withResponse()
                .setCallback((e, result) -> {
                    progressLoader.dismiss();
                    if (e != null) {
                        if (e instanceof TimeoutException) {
                            displayMessage(context.getResources().getString(R.string.please_try_again));
                        }
                        if (e instanceof NetworkErrorException) {
                            addMoney(cardInfo);
                        }
                    } else {
                        Log.e("ION response", result.getResult() + " ");
                        if (result.getHeaders().code() == 200) {
                            try {
                                JSONObject user = new JSONObject(result.getResult()).getJSONObject("user");
                                balance_tv.setText(currency + roundOffValue(user.optString("wallet_balance")));
                                SharedHelper.putKey(context, "wallet_balance", user.optString("wallet_balance"));
                                lnrAddmoney.setVisibility(View.GONE);
                                progressLoader.dismiss();
                                // The message reads money_et before the next line clears it, so it
                                // shows the symbol, then 50, then the recharge text; swapping the
                                // two lines would leave the amount out.
                                displayMessage(currency + money_et.getText() + getString(R.string.str_wallet_recharge));
                                money_et.setText("");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            progressLoader.dismiss();
                            try {
                                displayMessage(getString(R.string.error_something_wrong_card));
                                if (result.getHeaders() != null) {
                                    if (result.getHeaders().code() == 401) {
                                        refreshAccessToken(new JSONObject().put("tag", "addMoney").put("cardInfo", cardInfo));
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });


    }

    /**
     * Tells the server that a gateway payment succeeded, sending the amount (0 when the field is
     * empty) and PaymentType. Success handling matches addMoney but without the loader. A 401 asks
     * for a refresh tagged addMoneyToWallet, other failure codes show nothing, and a network error
     * resends.
     */
    private void addMoneyToWallet() {
        String moneyStr = money_et.getText().toString().trim();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("amount", moneyStr.isEmpty() ? "0" : moneyStr);
        jsonObject.addProperty("type", PaymentType);
        String url = "https://rides.example/api/user/add/money_new?lang=" + getAppLang();
        Ion.with(this).load(url)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(this, "token_type") + " " + session_token)
                .setJsonObjectBody(jsonObject)
                .asString().withResponse()
                .setCallback((e, result) -> {
                    if (e != null) {
                        if (e instanceof TimeoutException) {
                            displayMessage(context.getResources().getString(R.string.please_try_again));
                        }
                        if (e instanceof NetworkErrorException) {
                            addMoneyToWallet();
                        }
                    } else {
                        Log.e("ION response", result.getResult() + " ");
                        if (result.getHeaders().code() == 200) {
                            try {
                                JSONObject user = new JSONObject(result.getResult()).getJSONObject("user");
                                balance_tv.setText(currency + roundOffValue(user.optString("wallet_balance")));
                                SharedHelper.putKey(context, "wallet_balance", user.optString("wallet_balance"));
                                lnrAddmoney.setVisibility(View.GONE);
                                displayMessage(currency + money_et.getText() + getString(R.string.str_wallet_recharge));
                                money_et.setText("");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            try {
                                if (result.getHeaders() != null) {
                                    if (result.getHeaders().code() == 401) {
                                        refreshAccessToken(new JSONObject().put("tag", "addMoneyToWallet"));
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });


    }

    /**
     * Razorpay success: credit the wallet, then clear Checkout's stored user data.
     */
    @Override
    public void onPaymentSuccess(String s) {
        addMoneyToWallet();
        Checkout.clearUserData(this);
    }

    /**
     * The Razorpay error text is appended directly after the fixed message.
     */
    @Override
    public void onPaymentError(int i, String s) {
        Toast.makeText(context, "Some Error Occurred ! Please try again after sometime" + s, Toast.LENGTH_SHORT).show();

    }

    /**
     * Creates a Mercado Pago checkout preference with one item titled Wallet Recharge, quantity 1,
     * currency COP, and the typed amount as an integer unit price, plus the stored email as payer.
     * The stored access token goes in the query string, and no Authorization header is sent. Only
     * a 201 reply counts; other codes show a generic error.
     */
    private void generatePrefId() {
        progressLoader.show();

        JsonObject object = new JsonObject();
        JsonObject item = new JsonObject();

        item.addProperty("title", "Wallet Recharge");
        item.addProperty("quantity", 1);
        item.addProperty("currency_id", "COP");
        item.addProperty("unit_price", Integer.parseInt(money_et.getText().toString()));

        JsonObject payer = new JsonObject();
        payer.addProperty("email", SharedHelper.getKey(this, "email"));


        JsonArray items = new JsonArray();
        items.add(item);

        object.add("items", items);
        object.add("payer", payer);

        String url = "https://api.mercadopago.com/checkout/preferences?access_token=" + SharedHelper.getKey(this, "mercado_access_token");

        Ion.with(this).load(url)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setJsonObjectBody(object)
                .asString()
                .withResponse()
                .setCallback((error, result) -> {
                    progressLoader.dismiss();
                    if (error != null) {

                        if (error instanceof TimeoutException) {
                            displayMessage(context.getResources().getString(R.string.please_try_again));
                        }

                        if (error instanceof NetworkErrorException) {
                            generatePrefId();
                        }
                    } else if (result != null) {

                        if (result.getHeaders().code() == 201) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.getResult());
                                // Only the preference id is taken from the reply and passed on.
                                startMpPayment(jsonObject.optString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            displayMessage(getString(R.string.something_went_wrong));
                        }
                    }
                });
    }

    private void startMpPayment(String preferenceId) {
    }

    private void allUPIPayments() {
    }

    private void paywithPayU() {
    }

    private void stcPay() {
    }

    /**
     * Success from a gateway helper; the payment id is not used, and only the credit request is
     * sent.
     */
    @Override
    public void onPGSuccess(String paymentId) {
        addMoneyToWallet();
    }

    /**
     * The helper's failure message is shown as given.
     */
    @Override
    public void onPGFailure(String message) {
        displayMessage(message);
    }

    /**
     * Receives the new balance after a wallet share, stores it and shows it with a space between
     * symbol and amount, unlike getBalance.
     */
    @Override
    public void walletTransferSuccess(String walletBalance) {
        SharedHelper.putKey(context, "wallet_balance", walletBalance);
        balance_tv.setText(getCurrency() + " " + roundOffValue(walletBalance));
    }

    /**
     * The status is matched in lower case, so SUCCESS and success are treated alike. Only success
     * and accepted credit the wallet; failed, pending, timeout and rejected each show their
     * message, and any other status is ignored.
     */
    @Override
    public void mobileMoneyTransferSuccess(String status) {
        switch (status.toLowerCase()) {
            case "failed":
                displayMessage(getString(R.string.str_transc_failed));
                break;
            case "pending":
                displayMessage(getString(R.string.str_transc_pending));
                break;
            case "success":
            case "accepted":
                displayMessage(getString(R.string.str_transc_success));
                addMoneyToWallet();
                break;
            case "timeout":
                displayMessage(getString(R.string.str_time_out));
                break;
            case "rejected":
                displayMessage(getString(R.string.str_trans_rej));
                break;
        }
    }

    /**
     * The helper reports a completed payment; the transaction id is not used.
     */
    @Override
    public void payMobResponse(String transcId) {
        addMoneyToWallet();
    }


    /**
     * Reruns the request named by the tag that was stored when a 401 arrived.
     */
    @Override
    public void refreshTokenResponse(JSONObject object) {
        // The calls below send the token held here: it takes the new one first.
        session_token = SharedHelper.getKey(this, "access_token");
        try {
            // The addMoney tag reads back the CardInfo that JSONObject.put stored as an object,
            // retries the charge and returns. The addMoneyToWallet tag breaks to the call after
            // the switch, and unknown tags return without a retry. Exceptions thrown while reading
            // the object are swallowed.
            switch (object.getString("tag")) {
                case "getBalance":
                    getBalance();
                    getCards();
                    addMoney((CardInfo) object.get("cardInfo"));
                    break;
                case "getCards":
                    getCards();
                    addMoney((CardInfo) object.get("cardInfo"));
                    break;
                case "addMoney":
                    addMoney((CardInfo) object.get("cardInfo"));
                    return;
                case "addMoneyToWallet":
                    break;
                default:
                    return;
            }
            addMoneyToWallet();

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the wallet action string as this screen's title.
     */
    @Override
    public String getToolbarTitle() {
        return getString(R.string.action_wallet);
    }


}
