package com.jalviren.customer._base;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.document.upload_doc.UploadDocumentActivity;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;
import com.jalviren.customer.Utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Helpers the screens share. Subclasses call setContentView before super.onCreate, so the toolbar
 * (layout toolbar_primary_layout, included where a screen has one) is already in place here.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected Dialog progressLoader;

    public abstract String getToolbarTitle();

    public abstract void refreshTokenResponse(JSONObject tokenObj);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        progressLoader = new Dialog(this);
        progressLoader.setContentView(new ProgressBar(this));
        progressLoader.setCancelable(false);
        if (progressLoader.getWindow() != null) {
            progressLoader.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView title = findViewById(R.id.tv_title_toolbar);
        if (title != null) {
            title.setText(getToolbarTitle());
        }
        View back = findViewById(R.id.btn_back_toolbar);
        if (back != null) {
            back.setOnClickListener(v -> onBackPressed());
        }
    }

    public Dialog getProgressLoader() {
        return progressLoader;
    }

    public String getAppLang() {
        return Utilities.getAppLocale(this).getLanguage();
    }

    public String getSharedPrefValue(String key) {
        return SharedHelper.getKey(this, key);
    }

    public void setSharedPrefValue(String key, String value) {
        SharedHelper.putKey(this, key, value);
    }

    /**
     * A switch is on when its stored value is "1", in any case.
     */
    public boolean isSwitchEnable(String key) {
        return getSharedPrefValue(key).equalsIgnoreCase("1");
    }

    public void displayMessage(String toastString) {
        Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Refreshes the access token through BaseApiHelper, then calls refreshTokenResponse(tag).
     */
    public void refreshAccessToken(JSONObject tag) {
        apiHelper.refreshAccessToken(this, tag);
    }

    /**
     * VISIBLE or GONE; an id that is not in this screen's layout is skipped, since the shared
     * handlers below name rows of several layouts.
     */
    public void viewHideShow(int viewId, boolean show) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setVisibility(int viewId, int visibility) {
        findViewById(viewId).setVisibility(visibility);
    }

    public void setTextInTv(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * The field takes no focus or typing, but click listeners still fire.
     */
    public void makeEditTextReadOnly(int viewId) {
        EditText editText = findViewById(viewId);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setCursorVisible(false);
    }

    public void setEditText(int viewId, String text) {
        ((EditText) findViewById(viewId)).setText(text);
    }

    public String getEditText(int viewId) {
        return ((EditText) findViewById(viewId)).getText().toString();
    }

    public boolean isEtFieldEmpty(int viewId) {
        return getEditText(viewId).trim().isEmpty();
    }

    public void handleEmailView() {
        viewHideShow(R.id.lay_email_reg, isSwitchEnable("email_field"));
        viewHideShow(R.id.lay_email_profile, isSwitchEnable("email_field"));
    }

    public void handleProfilePic() {
        viewHideShow(R.id.lay_profile_pic, true);
    }

    /**
     * Shown when gender preference is enabled. Not editable: the stored preference is checked and
     * the buttons cannot be changed.
     */
    public void handleGenderPrefLay(boolean editable) {
        viewHideShow(R.id.lay_gender_pref, isSwitchEnable("gender_pref_enabled"));
        if (!editable) {
            int[] ids = {R.id.rb_male_pref, R.id.rb_female_pref, R.id.rb_pref_both};
            String[] values = {"male", "female", "both"};
            for (int i = 0; i < ids.length; i++) {
                RadioButton button = findViewById(ids[i]);
                if (button != null) {
                    button.setChecked(values[i].equalsIgnoreCase(getSharedPrefValue("gender_pref")));
                    button.setClickable(false);
                }
            }
        }
    }

    public void handleCustomerVehicleInfoLay() {
        viewHideShow(R.id.lay_cust_vehicle_details, isSwitchEnable("customer_vehicle_info"));
    }

    public void hideBackBtn() {
        viewHideShow(R.id.btn_back_toolbar, false);
    }

    /**
     * Starts the screen as the only one in a new task and finishes this one.
     */
    public void startActivityWithNoHistory(Context from, Class<?> cls) {
        Intent intent = new Intent(from, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void goToMainActivity() {
        startActivityWithNoHistory(this, MainActivity.class);
    }

    public void goToUploadDocActivity() {
        startActivityWithNoHistory(this, UploadDocumentActivity.class);
    }

    /**
     * A plain-text multipart part; null is sent as "".
     */
    public RequestBody createRequestBody(String value) {
        return RequestBody.create(value == null ? "" : value, MediaType.parse("text/plain"));
    }

    /**
     * A JPEG part from the drawable's bitmap; an empty part when there is no bitmap.
     */
    public RequestBody createRequestBodyFromImage(Drawable drawable) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        return RequestBody.create(stream.toByteArray(), MediaType.parse("image/jpeg"));
    }

    public String getAuthToken() {
        return "Bearer " + getSharedPrefValue("access_token");
    }

    public String createAuthorizationHeader() {
        return getAuthToken();
    }

    /**
     * True while the camera or the media images permission still has to be asked for.
     */
    public boolean isStoragePermissionReq() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED;
    }

    // Shows or hides a screen's loading placeholder (its shimmer view).
    public void setLoading(int viewId, boolean isLoading) {
        viewHideShow(viewId, isLoading);
    }

    // Screens that load the user's details from the backend override this (ReferralActivity).
    public void getProfile() {
    }

    // The profile fields that sign-up and the profile edit share (the same ids in both layouts):
    // their rows, date picker, gender values and checks.

    public void handleUserGender() {
        viewHideShow(R.id.lay_user_gender, isSwitchEnable("gender"));
    }

    public void handleDobAddress() {
        if (isSwitchEnable("dob_user")) {
            viewHideShow(R.id.lay_dob, true);
            // The field is read-only, so the date can be set only through the picker.
            makeEditTextReadOnly(R.id.et_dob);
            setUpDateListner(R.id.et_dob);
        }
        if (isSwitchEnable("address_user")) {
            viewHideShow(R.id.lay_address, true);
        }
    }

    private void setUpDateListner(int id) {
        final Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR); // current year
        int mMonth = calendar.get(Calendar.MONTH); // current month
        int mDay = calendar.get(Calendar.DAY_OF_MONTH); // current day
        // DatePicker months start at 0, hence month + 1. Locale.US keeps ASCII digits; picking 5
        // March 2000 gives "2000-03-05".
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> setEditText(id,String.format(Locale.US, "%04d-%02d-%02d", year, month + 1,dayOfMonth)), mYear, mMonth, mDay);
        // Future dates cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        findViewById(id).setOnClickListener(view -> datePickerDialog.show());
    }

    /**
     * Returns "other" when neither radio button is checked, and "" when the "gender" switch is
     * off.
     */
    public String getGender(){
        if (!isSwitchEnable("gender")){
            return "";
        }
        if (((RadioButton) findViewById(R.id.rb_male)).isChecked()) {
            return "male";
        } else if (((RadioButton) findViewById(R.id.rb_female)).isChecked()) {
            return "female";
        }
        return "other";
    }

    /**
     * Returns "" when the switch is off, the group is not in the layout, or nothing is checked.
     */
    public String getPrefGender() {
        if (!isSwitchEnable("gender_pref_enabled")) {
            return "";
        }
        RadioGroup group = findViewById(R.id.gender_pref_group);
        if (group != null) {
            int checkedId = group.getCheckedRadioButtonId();
            if (checkedId == R.id.rb_male_pref) {
                return "male";
            } else if (checkedId == R.id.rb_female_pref) {
                return "female";
            } else if (checkedId == R.id.rb_pref_both) {
                return "both";
            }
        }
        return "";
    }

    /**
     * Sign-up's checks that come before its password checks: the message of the first that
     * fails, or null.
     */
    public String photoEmailError(boolean hasPhoto) {
        // The profile picture is required only when the "customer_pic_mandatory" preference is
        // exactly "1".
        if (!hasPhoto && isSwitchEnable("customer_pic_mandatory")) {
            return getString(R.string.str_add_profile_pic);
        }
        String email = getEditText(R.id.email).trim();
        if (isSwitchEnable("email_field") && (email.isEmpty() || !Utilities.isValidEmail(email))) {
            return getString(R.string.not_valid_email);
        }
        return null;
    }

    /**
     * Sign-up's checks that come after its password checks, in its order: the message of the
     * first that fails, or null.
     */
    public String phoneNameDobAddressError() {
        String firstName = getEditText(R.id.first_name), lastName = getEditText(R.id.last_name);
        if (getEditText(R.id.et_user_phone).equals("")) {
            return getString(R.string.str_enter_phone);
        } else if (firstName.equals("") || firstName.equalsIgnoreCase(getString(R.string.first_name))) {
            return getString(R.string.first_name_empty);
        } else if (lastName.equals("") || lastName.equalsIgnoreCase(getString(R.string.last_name))) {
            return getString(R.string.last_name_empty);
        } else if (isEtFieldEmpty(R.id.et_dob) && isSwitchEnable("dob_user")) {
            return getString(R.string.str_please_select_date_of_birth);
        } else if (isEtFieldEmpty(R.id.et_address) && isSwitchEnable("address_user")) {
            return getString(R.string.invalid_address);
        }
        return null;
    }

    // BaseApiHelper's helpers (token refresh, flags, rounding), for this screen.
    private final BaseApiHelper apiHelper = new BaseApiHelper() {
        @Override
        public void displayMessage(String toastString) {
            BaseActivity.this.displayMessage(toastString);
        }

        @Override
        public void refreshTokenResponse(JSONObject tokenObj) {
            BaseActivity.this.refreshTokenResponse(tokenObj);
        }
    };

    // A server flag: "1" or "true".
    public boolean isActive(String value) {
        return apiHelper.isActive(value);
    }

    // True for a non-null, non-empty text.
    public boolean isStringNotNullOrEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    // Assistance jobs have no drop-off.
    public boolean isAssistanceJob(String serviceType) {
        return apiHelper.isAssistanceJob(serviceType);
    }

    // The currency the server gave at sign-in (pref "currency").
    public String getCurrency() {
        return getSharedPrefValue("currency");
    }

    // An amount rounded as the settings say (BaseApiHelper.roundOffValue).
    public String roundOffValue(String value) {
        return apiHelper.roundOffValue(this, value);
    }

    // Sign-up's photo pick, shared with the profile edit and the document upload: the CAMERA
    // permission first (the screen's onRequestPermissionsResult comes back here), then the camera
    // or the gallery, as passenger_image_camera says.
    public void pickImage(String chooserTitle, int permissionRequestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
        } else if (isSwitchEnable("passenger_image_camera")) {
            EasyImage.openCamera(this, 0);
        } else {
            EasyImage.openChooserWithGallery(this, chooserTitle, 0);
        }
    }
}
