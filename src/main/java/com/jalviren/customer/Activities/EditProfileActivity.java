/*
 * Fills the profile form from stored preferences, checks the form and saves it as a multipart
 * request. FIELD_IDS and FIELD_KEYS are parallel arrays, so index i ties a text field to its
 * preference key and to its request part. Saving runs the photo and email check first and then the
 * remaining field checks, then updateProfile sends every field along with the two genders and, if
 * a new photo was picked, the image. A 401 asks for a token refresh tagged "updateProfile", and
 * refreshTokenResponse then resends the request. On success handleResponse writes the answer back
 * to the preferences and reopens the profile.
 */
package com.jalviren.customer.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.jalviren.customer.API.RetrofitClientApi;
import com.jalviren.customer.Helper.AppHelper;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer._base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the fields the profile shows, with the rows and checks of sign-up, saves them on the
 * backend, stores the answer as sign-up does and opens the profile again.
 */
public class EditProfileActivity extends BaseActivity {

    /**
     * Passed to pickImage and matched in onRequestPermissionsResult, so a grant for this code
     * picks the image again.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    /**
     * The "picture" preference holds this prefix plus the stored file name. If the name is empty,
     * the preference equals the prefix alone.
     */
    private static final String STORAGE = "https://rides.example/storage/";
    // Text fields and the preference (and request part) each one holds.
    private static final int[] FIELD_IDS = {R.id.first_name, R.id.last_name, R.id.email, R.id.et_user_phone,
            R.id.et_dob, R.id.et_address, R.id.vehicle_make, R.id.vehicle_number};
    /**
     * Must keep the same length and order as FIELD_IDS, because onCreate and updateProfile pair
     * the two arrays by index.
     */
    private static final String[] FIELD_KEYS = {"first_name", "last_name", "email", "mobile",
            "dob", "address", "vehicle_make", "vehicle_number"};

    ImageView profileImage;
    /**
     * Set only after a picked file decodes to a bitmap. It decides whether the photo check passes
     * for a new image and whether the picture part is sent.
     */
    boolean isImageAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_profile);
        super.onCreate(savedInstanceState);
        handleProfilePic();
        handleEmailView();
        handleUserGender();
        handleGenderPrefLay(true);
        handleCustomerVehicleInfoLay();
        handleDobAddress();
        for (int i = 0; i < FIELD_IDS.length; i++) {
            setEditText(FIELD_IDS[i], getSharedPrefValue(FIELD_KEYS[i]));
        }
        // Any other value, including an empty one, checks the "other" button.
        String gender = getSharedPrefValue("user_gender");
        ((RadioButton) findViewById(gender.equalsIgnoreCase("male") ? R.id.rb_male
                : gender.equalsIgnoreCase("female") ? R.id.rb_female : R.id.rb_other)).setChecked(true);
        String genderPref = getSharedPrefValue("gender_pref");
        // With no stored preference, no button is checked. Any stored value other than male or
        // female checks "both".
        if (!genderPref.isEmpty()) {
            ((RadioButton) findViewById(genderPref.equalsIgnoreCase("male") ? R.id.rb_male_pref
                    : genderPref.equalsIgnoreCase("female") ? R.id.rb_female_pref : R.id.rb_pref_both)).setChecked(true);
        }
        profileImage = findViewById(R.id.img_profile);
        Glide.with(this)
                .load(UserApplication.apiUrl(getSharedPrefValue("picture")))
                .placeholder(ContextCompat.getDrawable(this, R.drawable.img_profile_placehodler))
                .into(profileImage);
        profileImage.setOnClickListener(v -> pickImage("profile_image", CAMERA_PERMISSION_REQUEST_CODE));
        findViewById(R.id.saveBTN).setOnClickListener(v -> {
            // A photo stored before counts as added.
            String error = photoEmailError(isImageAdded || !getSharedPrefValue("picture").replace(STORAGE, "").isEmpty());
            if (error == null) {
                // Phone, name, date of birth and address are checked only once the photo and email
                // check has passed, so only one error is shown at a time.
                error = phoneNameDobAddressError();
            }
            if (error != null) {
                displayMessage(error);
            } else {
                updateProfile();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty result is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage("profile_image", CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                displayMessage(getString(R.string.camera_permission_is_required_to_take_photos));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is used.
                String path = imageFiles.get(0).getPath();
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                // A file that does not decode leaves isImageAdded and the image view as they were.
                if (bitmap == null) {
                    displayMessage(getString(R.string.valid_image));
                    return;
                }
                try {
                    // If the orientation cannot be read, the bitmap is shown as decoded.
                    bitmap = AppHelper.modifyOrientation(bitmap, path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A stored photo still loading must not replace the picked one.
                Glide.with(EditProfileActivity.this).clear(profileImage);
                profileImage.setImageBitmap(bitmap);
                isImageAdded = true;
            }
        });
    }

    private void updateProfile() {
        progressLoader.show();
        Map<String, RequestBody> parts = new HashMap<>();
        for (int i = 0; i < FIELD_IDS.length; i++) {
            // Each value is read from its text field when the request is sent, not from the
            // preferences.
            parts.put(FIELD_KEYS[i], createRequestBody(getEditText(FIELD_IDS[i])));
        }
        parts.put("gender", createRequestBody(getGender()));
        parts.put("gender_pref", createRequestBody(getPrefGender()));
        if (isImageAdded) {
            // Putting the filename in the key makes Retrofit write it into the part's
            // Content-Disposition, so the server sees a file upload. The bytes come from whatever
            // the image view shows at that moment.
            parts.put("picture\"; filename=\"userImage.jpg\"", createRequestBodyFromImage(profileImage.getDrawable()));
        }
        RetrofitClientApi.getInstance().getApi()
                .updateProfile(parts, "XMLHttpRequest", createAuthorizationHeader(), getAppLang())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        progressLoader.dismiss();
                        try {
                            if (response.isSuccessful()) {
                                handleResponse(new JSONObject(response.body().string()));
                            } else if (response.code() == 401) {
                                refreshAccessToken(new JSONObject().put("tag", "updateProfile"));
                            } else {
                                // Shows the server's "message", or a generic text if the field is
                                // missing. A body that is not JSON falls through to the catch
                                // below.
                                displayMessage(new JSONObject(response.errorBody().string())
                                        .optString("message", getString(R.string.something_went_wrong)));
                            }
                        } catch (JSONException | IOException e) {
                            displayMessage(getString(R.string.something_went_wrong));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        progressLoader.dismiss();
                        displayMessage(getString(R.string.something_went_wrong));
                    }
                });
    }

    /** Stores the profile fields under the preferences sign-up stores them in. */
    private void handleResponse(JSONObject response) {
        for (String key : FIELD_KEYS) {
            // optString gives "" for a missing key, so a field missing from the answer clears its
            // preference.
            setSharedPrefValue(key, response.optString(key));
        }
        setSharedPrefValue("gender_pref", response.optString("gender_pref"));
        setSharedPrefValue("user_gender", response.optString("gender"));
        // An empty picture name stores STORAGE alone, which the save check treats as having no
        // photo.
        setSharedPrefValue("picture", STORAGE + response.optString("picture"));
        displayMessage(getString(R.string.update_success));
        // The profile reads the preferences when it is created, so it is opened anew.
        Intent intent = new Intent(this, ProfileActivity.class);
        // Without SINGLE_TOP, an existing ProfileActivity in the task is finished and created
        // again, so it reads the new values.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void refreshTokenResponse(JSONObject tokenObj) {
        // Only the refresh started by updateProfile resends it. Other tags are ignored.
        if (tokenObj.optString("tag").equals("updateProfile")) {
            updateProfile();
        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.edit_profile);
    }
}
