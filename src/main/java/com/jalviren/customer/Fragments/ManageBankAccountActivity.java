/*
 * Shows the signed-in user's bank account details and lets them edit and resubmit them through a
 * bottom sheet form. On create it binds the read-only summary views and their matching edit
 * fields, then fetches the account, and setData copies each returned value into both sets. Tapping
 * edit expands the sheet and hides the summary card; collapsing the sheet restores the card. Both
 * network calls show a shimmer layout while pending. On HTTP 401 they ask the base class to
 * refresh the token, passing a tag that refreshTokenResponse later uses to rerun the same call.
 */
package com.jalviren.customer.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.jalviren.customer.API.RetrofitClientApi;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.Models.Errorresponse;
import com.jalviren.customer.Models.manage_bank_acc_model.BankAccount;
import com.jalviren.customer.Models.manage_bank_acc_model.BankAccountResponse;
import com.jalviren.customer.R;
import com.jalviren.customer.Utils.Utilities;
import com.jalviren.customer._base.BaseActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManageBankAccountActivity extends BaseActivity {
    /**
     * provider_img shows the profile picture; edit_bank is the control that opens the edit sheet.
     */
    private ImageView provider_img , edit_bank ;
    /**
     * Read-only summary values shown inside view_bank, in the same order as the edit fields below.
     */
    private TextView b_bankname, b_ifsc, b_accountholdername,b_accountnum,b_type;
    /**
     * Edit fields inside the bottom sheet; their text is what updatebankaccount sends, and setData
     * pre-fills them.
     */
    private EditText b_banknamei,b_ifsci,b_accountholdernamei,b_accountnumi,b_typei;
    private Button update_bank;
    private CardView view_bank;
    private Dialog myDialog;
    private FrameLayout bottom_sheet;
    /**
     * Controls the bottom sheet, whose state decides whether the view_bank card is visible.
     */
    private BottomSheetBehavior sheetBehavior;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_manage_bank_account);
        super.onCreate(savedInstanceState);
        myDialog = new Dialog(this);
        update_bank= findViewById(R.id.update_bank);
        provider_img = findViewById(R.id.provider_img);
        b_bankname = findViewById(R.id.b_bankname);
        b_ifsc = findViewById(R.id.b_ifsc);
        b_accountholdername = findViewById(R.id.b_accountholdername);
        b_accountnum = findViewById(R.id.b_accnumber);
        b_type = findViewById(R.id.b_type);
        b_banknamei= findViewById(R.id.b_banknamei);
        b_ifsci= findViewById(R.id.b_ifsci);
        b_accountholdernamei= findViewById(R.id.b_accountholdernamei);
        b_accountnumi= findViewById(R.id.b_accountnumi);
        b_typei= findViewById(R.id.b_typei);
        edit_bank= findViewById(R.id.edit_bank);
        view_bank= findViewById(R.id.view_bank_account);
        bottom_sheet = findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet);
        // The picture URL comes from the shared-preferences key "picture"; the placeholder
        // drawable is shown while Glide loads it.
        Glide.with(this).load(SharedHelper.getKey(this,"picture")).placeholder(getResources().getDrawable(R.drawable.img_profile_placehodler)).into(provider_img);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only the expanded and collapsed states change anything; hidden, dragging and
                // settling are left as they are.
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        view_bank.setVisibility(View.GONE);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        // Collapsing dismisses the keyboard left open from the form and brings the
                        // summary card back.
                        Utilities.hideKeyboard(ManageBankAccountActivity.this);
                        view_bank.setVisibility(View.VISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
        update_bank.setOnClickListener(view-> updatebankaccount());
        // The card is hidden before expanding so it does not show behind the sheet while it
        // animates open.
        edit_bank.setOnClickListener(view-> {
            view_bank.setVisibility(View.GONE);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        SwipeRefreshLayout refresh = findViewById(R.id.lay_swipe);
        // The content is hidden while the reload runs; stopRefresh shows it again once the spinner
        // is stopped.
        refresh.setOnRefreshListener(() -> {
            getbankaccount();
            viewHideShow(R.id.lay_swipe, false);
        });
        // Initial load, so the summary and edit fields are filled as soon as the screen opens.
        getbankaccount();
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.manage_account );
    }

    /**
     * Always hides the shimmer, but stops the spinner and reshows lay_swipe only when a
     * pull-to-refresh is still active, so a plain load leaves lay_swipe as it is.
     */
    private void stopRefresh(){
        viewHideShow(R.id.lay_manage_acc_shimmer, false);
        if(((SwipeRefreshLayout)  findViewById(R.id.lay_swipe)).isRefreshing()){
            ((SwipeRefreshLayout)  findViewById(R.id.lay_swipe)).setRefreshing(false);
            viewHideShow(R.id.lay_swipe,true);
        }
    }

    // Always checks the account type layout, whatever id is passed
    private boolean isLayVisible(Integer layoutId) {
        if (findViewById(R.id.acc_type).getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Trimming means a field holding only spaces, such as "  ", counts as empty.
     */
    private boolean isTvTextEmpty(Integer tv_bank){
        return ((TextView) findViewById(tv_bank)).getText().toString().trim().isEmpty();
    }

    /**
     * Casting to TextView also works for EditText ids, since EditText extends TextView.
     */
    private boolean isEtEmpty(Integer et_bank){
        return ((TextView) findViewById(et_bank)).getText().toString().trim().isEmpty();
    }

    private boolean isBankInfoAvailable() {
        if(isLayVisible(R.id.lay_bank_name) && isTvTextEmpty(R.id.b_type)) return false;
        if(isLayVisible(R.id.lay_ifc_code) && isTvTextEmpty(R.id.b_type)) return false;
        if(isLayVisible(R.id.lay_Acc_holder_name) && isTvTextEmpty(R.id.b_type)) return false;
        if(isLayVisible(R.id.lay_acc_number) && isTvTextEmpty(R.id.b_type)) return false;
        if(isLayVisible(R.id.acc_type) && isTvTextEmpty(R.id.b_type)) return false;
        return true;
    }

    /**
     * Because isLayVisible reads only acc_type, each check applies only while that layout is
     * visible; if it is hidden this returns true without reading the fields. Example: acc_type
     * visible and IFSC "  " gives false, so updatebankaccount shows the not-available toast.
     */
    private boolean isEtBankInfoAvailable() {
        if(isLayVisible(R.id.b_banknamei) && isEtEmpty(R.id.b_banknamei)) return false;
        if(isLayVisible(R.id.b_ifsci) && isTvTextEmpty(R.id.b_ifsci)) return false;
        if(isLayVisible(R.id.b_accountholdernamei) && isTvTextEmpty(R.id.b_accountholdernamei)) return false;
        if(isLayVisible(R.id.b_accountnumi) && isTvTextEmpty(R.id.b_accountnumi)) return false;
        if(isLayVisible(R.id.b_typei) && isTvTextEmpty(R.id.b_typei)) return false;
        return true;
    }

    /**
     * Validates the form, posts it, and on any HTTP reply collapses the sheet back to the summary;
     * the token-refresh path reruns this method and reads the fields again.
     */
    private void updatebankaccount() {
        if(!isEtBankInfoAvailable()){
            Toast.makeText(this, getResources().getString(R.string.b_details_not_available), Toast.LENGTH_SHORT).show();
            return;
        }
        viewHideShow(R.id.lay_manage_acc_shimmer,true);
        // Arguments follow the API method's order: token, holder name, account type, bank name,
        // account number and IFSC from the edit fields, then an empty string, the stored "id"
        // preference, two "0" values and the app language.
        Call<Errorresponse> addaccount = RetrofitClientApi.getInstance()
                .getApi().addbankaccount(getAuthToken(), b_accountholdernamei.getText().toString(), b_typei.getText().toString(), b_banknamei.getText().toString(), b_accountnumi.getText().toString(), b_ifsci.getText().toString(), "", getSharedPrefValue("id"),"0","0", getAppLang());
        addaccount.enqueue(new Callback<Errorresponse>() {
            @Override
            public void onResponse(Call<Errorresponse> call, Response<Errorresponse> response) {
                if (response.isSuccessful()) {
                    // The error flag in the body decides between the fail and success toasts. A
                    // 401 refreshes the token and sends the update again; other non-2xx replies
                    // show no toast.
                    if (response.body().isError()) {
                        Toast.makeText(ManageBankAccountActivity.this, R.string.str_acc_add_fail, Toast.LENGTH_SHORT).show();
                    }else{
                        // Reloads the account so the summary card shows what the server now holds.
                        getbankaccount();
                        Toast.makeText(ManageBankAccountActivity.this, R.string.str_bank_acc_add_success, Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    try {
                        // The tag tells refreshTokenResponse to call updatebankaccount again after
                        // the token is renewed.
                        refreshAccessToken(new JSONObject().put("tag", "updatebankaccount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // This cleanup runs for every HTTP reply, including errors and 401, so the form
                // closes even when nothing was saved.
                viewHideShow(R.id.lay_manage_acc_shimmer,false);
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                view_bank.setVisibility(View.VISIBLE);
                Utilities.hideKeyboard(ManageBankAccountActivity.this);
            }

            @Override
            public void onFailure(Call<Errorresponse> call, Throwable t) {
                // On a transport failure the sheet stays expanded, so the user's entries remain in
                // place for another try.
                viewHideShow(R.id.lay_manage_acc_shimmer,false);
                Toast.makeText(ManageBankAccountActivity.this, R.string.str_acc_add_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Fetches the account with the current token and language; the shimmer stays visible until
     * stopRefresh runs in either callback.
     */
    private void getbankaccount() {
        viewHideShow(R.id.lay_manage_acc_shimmer,true);
        Call<BankAccountResponse> bankAccountCall = RetrofitClientApi.getInstance().getApi().getbankaccount(getAuthToken(), getAppLang());
        bankAccountCall.enqueue(new Callback<BankAccountResponse>() {
            @Override
            public void onResponse(Call<BankAccountResponse> call, Response<BankAccountResponse> response) {
                if (response.isSuccessful()) {
                    BankAccount bankaccount = response.body().getBankaccount();
                    setData(bankaccount);
                    // Shows the content after a successful load, including the first load, which
                    // never goes through the refresh listener.
                    viewHideShow(R.id.lay_swipe,true);
                } else if (response.code() == 401) {
                    try {
                        refreshAccessToken(new JSONObject().put("tag", "getbankaccount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
               stopRefresh();
            }

            @Override
            public void onFailure(Call<BankAccountResponse> call, Throwable t) {
                // The toast shows the throwable's toString, such as the exception class and its
                // message.
                Toast.makeText(ManageBankAccountActivity.this, "" + t, Toast.LENGTH_SHORT).show();
                stopRefresh();
            }
        });
    }

    /**
     * Each of the five values is handled on its own: a non-null value goes into both the summary
     * view and the edit field. A null account fills none of them and sets the not-available hint
     * on all five summary views.
     */
    private void setData(BankAccount bankaccount) {
        if(bankaccount != null && bankaccount.getBankName()!=null) {
            b_bankname.setText(bankaccount.getBankName());
            b_banknamei.setText(bankaccount.getBankName());
        }else {
            // A hint shows only while the view's text is empty, so text from an earlier load stays
            // in place if the value is now null.
            b_bankname.setHint(getResources().getString(R.string.not_available));
        }
        if(bankaccount != null && bankaccount.getIFSCCode()!=null) {
            b_ifsc.setText(bankaccount.getIFSCCode());
            b_ifsci.setText(bankaccount.getIFSCCode());
        }else {
            b_ifsc.setHint(getResources().getString(R.string.not_available));
        }
        if(bankaccount != null && bankaccount.getAccountNumber()!=null) {
            b_accountnum.setText(bankaccount.getAccountNumber());
            b_accountnumi.setText(bankaccount.getAccountNumber());
        }else {
            b_accountnum.setHint(getResources().getString(R.string.not_available));
        }
        if(bankaccount != null && bankaccount.getAccountName()!=null) {
            b_accountholdername.setText(bankaccount.getAccountName());
            b_accountholdernamei.setText(bankaccount.getAccountName());
        }else {
            b_accountholdername.setHint(getResources().getString(R.string.not_available));
        }
        if(bankaccount != null && bankaccount.getAccountType()!=null) {
            b_type.setText(bankaccount.getAccountType());
            b_typei.setText(bankaccount.getAccountType());
        }else {
            b_type.setHint(getResources().getString(R.string.not_available));
        }
    }
    
    /**
     * Dispatches on the tag passed to refreshAccessToken to retry the call that got the 401; a
     * missing tag or an unknown tag does nothing, and any exception is swallowed.
     */
    @Override
    public void refreshTokenResponse(JSONObject responseObj) {
        try {
            switch (responseObj.getString("tag")) {
                case "getbankaccount":
                    getbankaccount();
                    break;
                case "updatebankaccount":
                    updatebankaccount();
                    break;
            }
        } catch (Exception ignored) {
        }
    }
}
