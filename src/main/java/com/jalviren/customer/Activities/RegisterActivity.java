/*
 * Drives the sign-up screen: onCreate reads launch extras, binds views (which also shows or hides
 * optional sections by feature switches), loads the push token and device id, and wires the
 * sign-up button to a chain of field checks. When every check passes, registerAPI rechecks
 * connectivity and registerProfile posts each field as a multipart part, adding the shown photo
 * when isImageAdded is true. A successful reply is stored in shared preferences by handleResponse,
 * which then opens the document upload or main screen, while failed replies are sorted by status
 * code in handleErrorResponse. The photo comes through a permission request, the picker and
 * onActivityResult, which downscales it with getBitmapFromUri and sets isImageAdded, the flag both
 * validation and upload read.
 */
package com.jalviren.customer.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.jalviren.customer.API.RetrofitClientApi;
import com.jalviren.customer.Constants.AuthPreset;
import com.jalviren.customer.Helper.AppHelper;
import com.jalviren.customer.Helper.ConnectionHelper;
import com.jalviren.customer.Models.CityResponse;
import com.jalviren.customer.R;
import com.jalviren.customer.Retrofit.Api2;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer._base.OtpBaseActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends OtpBaseActivity {

    /**
     * Has the same value, 100, as CAMERA_PERMISSION_REQUEST_CODE, which goToImageIntent passes to
     * pickImage, so a result arriving with that request code also passes the first check in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;
    String TAG = "RegisterActivity";
    EditText email;
    EditText first_name, last_name;
    String strViewPager = "";
    RadioButton rbMale, rbFemale;
    AppCompatCheckBox checkbox;
    TextView terms;
    EditText mPassword;
    /**
     * device_token starts empty and is filled by GetToken; when the token has to be fetched
     * asynchronously, a registration sent before that fetch completes carries the empty value.
     */
    String device_token = "", device_UDID;
    Boolean isInternet;
    Dialog myDialog;
    ImageView profile_Image;
    /**
     * isImageAdded becomes true only after a picked image decodes and is shown; photoEmailError
     * and registerProfile both read it.
     */
    Boolean fromActivity = false, isImageAdded = false;
    /**
     * Static so that the static getBitmapFromUri can read them; they stay 0 until getDeviceMetrice
     * runs in onCreate.
     */
    public static int deviceHeight, deviceWidth;
    public static int APP_REQUEST_CODE = 99;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    AppCompatButton signupBtn;

    /**
     * Method to get the device width and height
     */
    void getDeviceMetrice() {
        // Reads the pixel size of the default display into the two static fields used as the
        // downscale bound for picked photos.
        android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        deviceHeight = displayMetrics.heightPixels;
        deviceWidth = displayMetrics.widthPixels;
    }

    @Override
    public void refreshTokenResponse(JSONObject jsonObject) {}

    @Override
    public String getToolbarTitle() {
        return getString(R.string.signup);
    }

    public int getLayout() {
        return R.layout.activity_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDeviceMetrice();
        myDialog = new Dialog(this);
        // getExtras() returns null when the activity starts without extras; the resulting
        // exception is caught here and leaves fromActivity false.
        try {
            if (getIntent() != null) {
                if (getIntent().getExtras().containsKey("viewpager")) {
                    strViewPager = getIntent().getExtras().getString("viewpager");
                }

                // getBoolean returns false for a missing key, so both later branches give false;
                // only an extra that is explicitly true sets fromActivity.
                if (getIntent().getExtras().getBoolean("isFromMailActivity")) {
                    fromActivity = true;
                } else if (getIntent().getExtras().getBoolean("isFromMailActivity") == false) {
                    fromActivity = false;
                } else {
                    fromActivity = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fromActivity = false;
        }

        // Must run before the listeners below, because it binds signupBtn, checkbox and the fields
        // that the checks read.
        findViewById();
        GetToken();
        // Lifts every StrictMode restriction for this thread, so disk or network work done on it
        // is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Checks run in order and stop at the first failure, so the user sees one message per tap
        // and registerAPI runs only when every check passes.
        // The checks of the fields the profile edit has too are BaseActivity's, shared with it.
        signupBtn.setOnClickListener(v -> {
            String fieldError;
            // photoEmailError returns null when its fields are valid and an error message
            // otherwise; it receives isImageAdded, so its photo check depends on whether a picture
            // was picked.
            if ((fieldError = photoEmailError(isImageAdded)) != null) {
                displayMessage(fieldError);
            } else if (mPassword.getText().toString().equals("")) {
                displayMessage(getString(R.string.password_validation));
            } else if (mPassword.getText().toString().trim().length() < 6) {
                displayMessage(getResources().getString(R.string.wrong_pass_len));
            } else if (!isPassMatch()) {
                displayMessage(getString(R.string.password_mismatch));
            }
            else if ((fieldError = phoneNameDobAddressError()) != null) {
                displayMessage(fieldError);
            }
            else if(isSwitchEnable("driver_code_signup") && isEtFieldEmpty(R.id.et_driver_code)){
                displayMessage(getString(R.string.error_driver_code));
            }
            else if (!checkbox.isChecked()) {
                displayMessage(getString(R.string.str_enter_terms));
            }
            else {
                registerAPI();
            }
        });
        findViewById(R.id.tv_privacy_policy).setOnClickListener(view -> {
            Intent intent = new Intent(this,WebViewActivity.class);
            intent.putExtra("page","privacy_page");
            intent.putExtra("page_name",getString(R.string.privacy_policy));
            startActivity(intent);
        });
        findViewById(R.id.terms).setOnClickListener(view -> {
            Intent intent = new Intent(this,WebViewActivity.class);
            intent.putExtra("page","terms_page");
            intent.putExtra("page_name",getString(R.string.terms_amp_conditions));
            startActivity(intent);
        });
        profile_Image=findViewById(R.id.img_profile);
        profile_Image.setOnClickListener(view -> {
            // When isStoragePermissionReq returns true, the picker opens only after
            // onRequestPermissionsResult sees the grant; otherwise it opens at once.
            if(isStoragePermissionReq()) {
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES
                }, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                goToImageIntent();
            }
        });
    }

    /**
     * Fills the form with sample values from AuthPreset and ticks the terms box. It runs only when
     * the app_auth_preset switch is on; both name fields receive the result of getName.
     */
    private void formPreset()
    {
        setEditText(R.id.et_user_phone, AuthPreset.INSTANCE.getPhone());
        setEditText(R.id.first_name, AuthPreset.INSTANCE.getName());
        setEditText(R.id.last_name, AuthPreset.INSTANCE.getName());
        setEditText(R.id.email, AuthPreset.INSTANCE.getRandomEmail());
        setEditText(R.id.et_password, AuthPreset.INSTANCE.getPassword());
        setEditText(R.id.et_confirm_pass, AuthPreset.INSTANCE.getPassword());
        setEditText(R.id.vehicle_make, AuthPreset.INSTANCE.getVehicleModel());
        setEditText(R.id.vehicle_number, AuthPreset.INSTANCE.generateRandomLicensePlate());
        setEditText(R.id.et_address, AuthPreset.INSTANCE.generateRandomAddress());
        checkbox.setChecked(true);
    }

    /**
     * Compares both entries after trimming, so "abc123 " matches "abc123".
     */
    private boolean isPassMatch(){
        return mPassword.getText().toString().trim().equals(((EditText)findViewById(R.id.et_confirm_pass)).getText().toString().trim());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Only grantResults[0], the CAMERA entry, decides the outcome; the result for
            // READ_MEDIA_IMAGES is not checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goToImageIntent();
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_is_required_to_take_photos), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void goToImageIntent() {
        pickImage("profile_image", CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * Decodes the full image, then scales it so its longer side equals the shorter screen side. On
     * a 1080x2340 screen the bound is 1080: a 4000x3000 photo becomes 1080x810, a 3000x4000 photo
     * becomes 810x1080, and a square photo takes the else branch and becomes 1080x1080. If
     * decoding fails, it shows a toast and returns null.
     */
    private static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        Log.e("EditProfile", "getBitmapFromUri: Resize uri" + uri);
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        int resizeWidth = Math.min(deviceHeight, deviceWidth);

        if (image != null) {
            Log.e("EditProfile", "getBitmapFromUri: Width" + image.getWidth());
            Log.e("EditProfile", "getBitmapFromUri: Height" + image.getHeight());
            int width = image.getWidth();
            int height = image.getHeight();
            int resizeHeight = resizeWidth;
            // Integer division truncates. For example, 2000x1333 gives 1333*1080/2000 = 719 rather
            // than 719.8.
            if (width > height) {
                resizeHeight = height * resizeWidth / width;
            } else {
                resizeWidth = width * resizeHeight / height;
            }
            return Bitmap.createScaledBitmap(image, resizeWidth, resizeHeight, false);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.valid_image), Toast.LENGTH_SHORT).show();
        }
        return null;
    }


    /**
     * Asks the city endpoint whether verification is needed and stores the answer in
     * isverificationrequired. An unsuccessful reply leaves that value unchanged, and the loader is
     * dismissed on every path.
     */
    private void checkverification() {
        progressLoader.show();
        RetrofitClientApi.getInstance().getApi().getcity().enqueue(new Callback<CityResponse>() {
            @Override
            public void onResponse(@NonNull Call<CityResponse> call, @NonNull Response<CityResponse> response) {
                if (response.isSuccessful()) {
                    isverificationrequired = response.body().isVerification();
                }
                progressLoader.dismiss();
            }

            @Override
            public void onFailure(@NonNull Call<CityResponse> call, @NonNull Throwable t) {
                progressLoader.dismiss();
            }
        });
    }

    @Override
    public String getScreenType() {
        return "REGISTER";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes a loader left showing when the user leaves for the web pages or the image picker
        // and later returns.
        progressLoader.dismiss();
    }

    public void findViewById() {
        // Runs first, so the feature switches decide which optional sections are visible before
        // the fields inside them are bound.
        handleView();
        view_beforeverify = findViewById(R.id.view_beforeverification);
        view_afterverify = findViewById(R.id.view_afterverification);
        mPassword = findViewById(R.id.et_password);
        mPhone = findViewById(R.id.et_user_phone);
        mcpp = findViewById(R.id.mcpp);
        email = findViewById(R.id.email);
        first_name = findViewById(R.id.first_name);
        last_name = findViewById(R.id.last_name);
        checkbox = findViewById(R.id.checkedterms);
        terms = findViewById(R.id.terms);
        rbFemale = findViewById(R.id.rb_female);
        rbMale = findViewById(R.id.rb_male);
        signupBtn = findViewById(R.id.btn_signup);
        sendto = findViewById(R.id.senttotext);
        helper = new ConnectionHelper(context);
        phoneverificationlayout = findViewById(R.id.phoneverificationlayout);
        // Connectivity is read here, and again by registerAPI at the moment of the tap.
        isInternet = helper.isConnectingToInternet();
        if(isSwitchEnable("app_auth_preset")) {
            formPreset();
        }
    }

    private void handleView(){
        handleEmailView();
        handleProfilePic();
        handleUserGender();
        handleGenderPrefLay(true);
        handleCustomerVehicleInfoLay();
        handleDobAddress();
        handleDriverJobCode();
        handleRefCode();
    }

    private void handleRefCode(){
        if(isSwitchEnable("user_referral")) {
            viewHideShow(R.id.lay_ref_code,true);
        }
    }

    private void handleDriverJobCode(){
        if(isSwitchEnable("driver_code_signup")) {
            viewHideShow(R.id.lay_driver_job_code,true);
        }
    }

    /**
     * On success, locks the phone field and swaps the before-verification view for the
     * after-verification one; on failure, shows the exception message from the task.
     */
    private void signInTheUserByCredentials(PhoneAuthCredential phoneAuthCredential) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithCredential(phoneAuthCredential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        mPhone.setEnabled(false);
                        view_beforeverify.setVisibility(View.GONE);
                        view_afterverify.setVisibility(View.VISIBLE);
                        progressLoader.dismiss();
                    } else {
                        progressLoader.dismiss();
                        Toast.makeText(RegisterActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void forgetPassword(String value) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This path clears the photo and the flag before decoding, so a failed decode leaves no
        // stale image and keeps isImageAdded false.
        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK && null != data && null != data.getData()) {
            Uri uri = data.getData();
            try {
                profile_Image.setImageDrawable(null);
                profile_Image.setImageBitmap(null);
                isImageAdded=false;
                Bitmap bitmap = getBitmapFromUri(this, uri);
                if (bitmap != null) {
                    // Passes the bitmap and the file path resolved from the uri to
                    // AppHelper.modifyOrientation, and shows the bitmap it returns.
                    Bitmap correctBmp = AppHelper.modifyOrientation(bitmap, AppHelper.getPath(this, uri));
                    profile_Image.setImageBitmap(correctBmp);
                    isImageAdded=true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // EasyImage is given every result, whether or not the branch above ran; only the first
        // picked file is decoded.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                profile_Image.setImageDrawable(null);
                profile_Image.setImageBitmap(null);
                isImageAdded=false;
                Bitmap bitmap = null;
                try {
                    // An IOException here leaves bitmap null, so the photo stays cleared and
                    // isImageAdded stays false.
                    bitmap = getBitmapFromUri(context, Uri.fromFile(imageFiles.get(0)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    try {
                        Bitmap correctBmp = AppHelper.modifyOrientation(bitmap, AppHelper.getPath(context, Uri.fromFile(imageFiles.get(0))));
                        profile_Image.setImageBitmap(correctBmp);
                        isImageAdded=true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void registerAPI() {
            // Connectivity is checked again at the moment of the tap, so a connection lost after
            // the screen opened is still caught.
            isInternet = helper.isConnectingToInternet();
            if (isInternet) {
                registerProfile(isImageAdded);
            } else {
                displayMessage(getString(R.string.oops_connect_your_internet));
            }
    }

    private void registerProfile(boolean isImageUploaded) {
        progressLoader.show();
        // Uses a client built for an explicit base address, not the default instance that
        // checkverification uses.
        Api2 profileApi = RetrofitClientApi.getInstance("https://rides.example/").getApi();
        String firstName = getEditText(R.id.first_name);
        String lastName = getEditText(R.id.last_name);
        String email = getEditText(R.id.email);
        String genderPref = getPrefGender();
        String vehicleMake = getEditText(R.id.vehicle_make);
        String vehicleNumber = getEditText(R.id.vehicle_number);
        // Joins the picker's country code with the typed number, for example "+44" and
        // "7700900123" give "+447700900123".
        String mobile = mcpp.getSelectedCountryCodeWithPlus() + getEditText(R.id.et_user_phone);
        String password = getEditText(R.id.et_password);
        String language = getAppLang();
        String refCode = getEditText(R.id.et_referral_code);
        String dob = getEditText(R.id.et_dob);
        String address = getEditText(R.id.et_address);
        String driverJobCode = getEditText(R.id.et_driver_code);
        Map<String, RequestBody> requestBodyMap = new HashMap<>();
        if (isImageUploaded) {
            // The map key carries the filename into the part header, so the part is sent with the
            // name "picture" and the file name userImage.jpg. Its content is built from the
            // drawable now on screen, which is the downscaled bitmap.
            requestBodyMap.put("picture\"; filename=\"userImage.jpg\"", createRequestBodyFromImage(profile_Image.getDrawable()));
        }

        // Arguments are positional and must follow the parameter order of Api2.registerProfile.
        Call<ResponseBody> call = profileApi.registerProfile(
                createRequestBody(driverJobCode),
                createRequestBody(dob),
                createRequestBody(address),
                createRequestBody(refCode),
                createRequestBody(language),
                createRequestBody(firstName),
                createRequestBody(lastName),
                createRequestBody(email),
                createRequestBody(getGender()),
                createRequestBody(genderPref),
                createRequestBody(vehicleMake),
                createRequestBody(vehicleNumber),
                createRequestBody("manual"),
                createRequestBody(device_token),
                createRequestBody(device_UDID),
                createRequestBody("android"),
                createRequestBody(""),
                createRequestBody(mobile),
                createRequestBody(password),
                requestBodyMap,
                "XMLHttpRequest",
                createAuthorizationHeader(),
                getAppLang()
        );

        // Both callbacks dismiss the loader first, so it closes whatever the outcome.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                progressLoader.dismiss();
                if (response.isSuccessful()) {
                    try {
                        // The body stream can be read only once; a reply that is not JSON, or a
                        // read error, shows the generic error message.
                        String responseBody = response.body().string();
                        handleResponse(new JSONObject(responseBody));
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        displayMessage(context.getResources().getString(R.string.something_went_wrong));
                    }
                } else {
                    handleErrorResponse(response);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                progressLoader.dismiss();
                displayMessage(context.getResources().getString(R.string.something_went_wrong));
            }
        });
    }

    private void handleErrorResponse(Response<ResponseBody> response) {
        try {
            // The error body is parsed as JSON before the switch, so a body that is not JSON ends
            // in the generic message for every status, including 503.
            String errorResponse = response.errorBody().string();
            JSONObject jsonObject = new JSONObject(errorResponse);

            switch (response.code()) {
                case 400:
                case 405:
                case 500:
                    // Shows the server's "message" field, or the generic text when that field is
                    // absent.
                    displayMessage(jsonObject.optString("message", context.getResources().getString(R.string.something_went_wrong)));
                    break;
                case 401:
                    // Hands the token refresh to refreshAccessToken, passing a tag object so the
                    // request can be identified.
                    refreshAccessToken(new JSONObject().put("tag", "updateProfileWithoutImage"));
                    break;
                case 422:
                    // The message is narrowed to the text between the first "{" and the last "}".
                    // For example, 'x {"email":["taken"]} y' yields {"email":["taken"]}, and
                    // "taken" is shown. Only the first email error is surfaced; any other key
                    // gives please_try_again.
                    String errorMessage = UserApplication.trimMessage(errorResponse);
                    if (!errorMessage.equals("")) {
                        try {
                            int jsonStartIndex = errorMessage.indexOf("{");
                            int jsonEndIndex = errorMessage.lastIndexOf("}");
                            if (jsonStartIndex >= 0 && jsonEndIndex > jsonStartIndex) {
                                String extractedJsonContent = errorMessage.substring(jsonStartIndex, jsonEndIndex + 1);
                                JSONObject jsonObjectOfError = new JSONObject(extractedJsonContent);
                                if (jsonObjectOfError.has("email")) {
                                    JSONArray emailErrors = jsonObjectOfError.getJSONArray("email");
                                    if (emailErrors.length() > 0) {
                                        String emailErrorMessage = emailErrors.getString(0);
                                        displayMessage(emailErrorMessage);
                                    } else {
                                        displayMessage(context.getResources().getString(R.string.please_try_again));
                                    }
                                } else {
                                    displayMessage(context.getResources().getString(R.string.please_try_again));
                                }
                            } else {
                                displayMessage(context.getResources().getString(R.string.please_try_again));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            displayMessage(context.getResources().getString(R.string.please_try_again));
                        }
                    } else {
                        displayMessage(context.getResources().getString(R.string.please_try_again));
                    }
                    break;
                case 503:
                    displayMessage(context.getResources().getString(R.string.server_down));
                    break;
                default:
                    displayMessage(context.getResources().getString(R.string.please_try_again));
                    break;
            }
        } catch (JSONException | IOException e) {
            displayMessage(context.getResources().getString(R.string.something_went_wrong));
        }
    }


    /**
     * Copies the reply into shared preferences field by field; optString returns "" for a missing
     * key, so absent fields are stored as empty strings rather than skipped.
     */
    private void handleResponse(JSONObject response) {
        setSharedPrefValue("driver_job_code", response.optString("driver_job_code", ""));
        setSharedPrefValue("driver_name", response.optString("driver_name"));
        setSharedPrefValue("dob", response.optString("dob"));
        setSharedPrefValue("address", response.optString("address"));
        setSharedPrefValue("vehicle_make", response.optString("vehicle_make"));
        setSharedPrefValue("vehicle_number", response.optString("vehicle_number"));
        setSharedPrefValue("reward_points", response.optString("reward_points"));
        setSharedPrefValue("access_token", response.optString("access_token"));
        setSharedPrefValue("refresh_token", response.optString("refresh_token"));
        // Defaults the token type to "Bearer" when the reply leaves it empty or missing.
        setSharedPrefValue("token_type", response.optString("token_type").isEmpty() ? "Bearer" : response.optString("token_type"));
        setSharedPrefValue("id", response.optString("id"));
        setSharedPrefValue("first_name", response.optString("first_name"));
        setSharedPrefValue("last_name", response.optString("last_name"));
        setSharedPrefValue("email", response.optString("email"));
        // The stored picture is the storage base path plus the returned file name; when no picture
        // is returned, only the base path is stored.
        setSharedPrefValue("picture", "https://rides.example/storage/" + response.optString("picture"));
        setSharedPrefValue("mobile", response.optString("mobile"));
        setSharedPrefValue("wallet_balance", response.optString("wallet_balance"));
        setSharedPrefValue("payment_mode", response.optString("payment_mode"));
        // An empty or missing currency is stored as "$".
        if(!response.optString("currency").equals("") && response.optString("currency")!=null) {
            setSharedPrefValue("currency", response.optString("currency"));
        }else{
            setSharedPrefValue("currency", "$");
        }
        setSharedPrefValue("sos", response.optString("sos"));
        setSharedPrefValue("user_gender", response.optString("gender"));
        setSharedPrefValue("gender_pref", response.optString("gender_pref"));
        // loggedIn is written before navigation, after all profile and token values are in place.
        setSharedPrefValue("loggedIn", getString(R.string.True));
        // When the user_verification switch is on, new users go to document upload before the main
        // screen.
        if(isSwitchEnable("user_verification"))
        {
            goToUploadDocActivity();
        }else {
            goToMainActivity();
        }
    }

    /**
     * The token lookup may finish later, while the device id is read at once.
     */
    public void GetToken() {
        retrieveFCMToken();
        retrieveDeviceUDID();
    }

    /**
     * A cached token is reused, and Firebase is asked only when none is stored. Any exception from
     * the preference read leaves device_token set to the failure marker.
     */
    private void retrieveFCMToken() {
        try {
            String existingToken = getSharedPrefValue("device_token");
            if (existingToken != null && !existingToken.isEmpty()) {
                device_token = existingToken;
            } else {
                fetchNewFCMToken();
            }
        } catch (Exception e) {
            handleTokenError(e);
        }
    }
    private void fetchNewFCMToken() {
        // Completes asynchronously; on success it updates device_token and caches it for later
        // launches.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                device_token = task.getResult();
                setSharedPrefValue("device_token", device_token);
            } else {
                handleTokenError(new Exception("Failed to complete token refresh"));
            }
        });
    }

    private void handleTokenError(Exception e) {
        // After a failure, the registration request sends this fixed marker string instead of a
        // token.
        device_token = "COULD NOT GET FCM TOKEN";
    }

    private void retrieveDeviceUDID() {
        try {
            // Reads ANDROID_ID; if the lookup throws, handleUDIDError stores a fixed marker string
            // instead.
            device_UDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            handleUDIDError(e);
        }
    }

    private void handleUDIDError(Exception e) {
        device_UDID = "COULD NOT GET UDID";
    }

}
