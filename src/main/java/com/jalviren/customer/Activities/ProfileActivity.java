/*
 * Shows the user's stored profile as read-only: name, email, phone, home and work, date of birth,
 * address, gender and vehicle details, plus a button that opens EditProfileActivity. onCreate
 * binds the views, fills them from stored values, then locks the editable fields and applies the
 * switches that show or hide optional sections.
 */
package com.jalviren.customer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer._base.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    ImageView editProfileButton;
    CircleImageView profileImage;
    TextView profileUsername;
    TextView profileEmail;
    TextView profilePhone;
    TextView profileHome;
    TextView profileWork;
    EditText vehicleMake;
    EditText vehicleNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and setupViews must run before the loaders
        // because they write into the fields it binds.
        setContentView(R.layout.activity_profile);
        super.onCreate(savedInstanceState);
        setupViews();
        loadProfileInformation();
        setupEditProfileButton();
        setupReadOnlyFields();
        handleUIElements();
        handleVisibility();
    }

    // -----------------------------
    // UI SETUP METHODS
    // -----------------------------

    private void setupViews() {
        editProfileButton = findViewById(R.id.edit_profile);
        profileImage = findViewById(R.id.profile_userimg);
        profileUsername = findViewById(R.id.profile_username);
        profileEmail = findViewById(R.id.profile_email);
        profilePhone = findViewById(R.id.profile_phone);
        profileHome = findViewById(R.id.profile_home);
        profileWork = findViewById(R.id.profile_work);
        vehicleMake = findViewById(R.id.vehicle_make);
        vehicleNumber = findViewById(R.id.vehicle_number);
    }

    private void loadProfileInformation() {
        loadImageUsingGlide();
        setProfileText();
    }

    private void loadImageUsingGlide() {
        // Glide is not one of the clients the API setting rewrites by itself.
        String profilePicURL = UserApplication.apiUrl(SharedHelper.getKey(this, "picture"));
        loadProfileImage(profileImage, profilePicURL);
    }

    /**
     * Glide shows the placeholder drawable until the image arrives.
     */
    private void loadProfileImage(CircleImageView imageView, String imageUrl) {
        Glide.with(this)
                .load(imageUrl)
                .placeholder(ContextCompat.getDrawable(this, R.drawable.img_profile_placehodler))
                .into(imageView);
    }

    /**
     * The full name is the first and last name joined by one space.
     */
    private void setProfileText() {
        String firstName = getSharedPrefValue("first_name");
        String lastName = getSharedPrefValue("last_name");
        profileUsername.setText(firstName + " " + lastName);

        profileEmail.setText(getSharedPrefValue("email"));
        profilePhone.setText(getSharedPrefValue("mobile"));
        profileHome.setText(getSharedPrefValue("home"));
        profileWork.setText(getSharedPrefValue("work"));

        setEditText(R.id.et_dob, getSharedPrefValue("dob"));
        setEditText(R.id.et_address, getSharedPrefValue("address"));

        // Every "null" substring is removed, so a stored literal "null" shows as an empty field.
        vehicleMake.setText(getSharedPrefValue("vehicle_make").replace("null", ""));
        vehicleNumber.setText(getSharedPrefValue("vehicle_number").replace("null", ""));
    }

    /**
     * Starts the edit screen without expecting a result back.
     */
    private void setupEditProfileButton() {
        editProfileButton.setOnClickListener(v -> {
            Intent editProfileIntent = new Intent(ProfileActivity.this, EditProfileActivity.class);
            startActivity(editProfileIntent);
        });
    }

    /**
     * The vehicle, date-of-birth and address fields are EditTexts, but they are locked here so
     * that the screen only displays them.
     */
    private void setupReadOnlyFields() {
        makeEditTextReadOnly(R.id.vehicle_make);
        makeEditTextReadOnly(R.id.vehicle_number);
        makeEditTextReadOnly(R.id.et_dob);
        makeEditTextReadOnly(R.id.et_address);
    }

    /**
     * Runs last in onCreate; the date-of-birth and address layouts are shown only when their
     * switches are on, and otherwise they keep their layout state.
     */
    private void handleVisibility() {
        // Show edit profile button
        viewHideShow(R.id.edit_profile, true);

        // Show DOB field if enabled
        if (isSwitchEnable("dob_user")) viewHideShow(R.id.lay_dob, true);

        // Show Address field if enabled
        if (isSwitchEnable("address_user")) viewHideShow(R.id.lay_address, true);
    }

    private void handleUIElements() {
        handleProfilePic();
        handleGenderLay();
        handleGenderPrefLay(false);
        handleCustomerVehicleInfoLay();
        handleEmailView();
        makeFieldsReadOnly();
    }

    // -----------------------------
    // INTERNAL METHODS
    // -----------------------------

    void makeFieldsReadOnly(){
        makeEditTextReadOnly(R.id.et_dob);
        makeEditTextReadOnly(R.id.et_address);
    }

    /**
     * With the gender switch off, the whole gender block is hidden and no radio button is touched.
     * Otherwise the stored user_gender picks a button, ignoring case, and any value other than
     * male or female selects other. All three buttons are then made unclickable, so the choice is
     * display-only.
     */
    void handleGenderLay() {
        if (!isSwitchEnable("gender")) {
            findViewById(R.id.lay_user_gender).setVisibility(View.GONE);
            return;
        }

        if (getSharedPrefValue("user_gender").equalsIgnoreCase("male"))
            ((RadioButton) findViewById(R.id.rb_male)).setChecked(true);
        else if (getSharedPrefValue("user_gender").equalsIgnoreCase("female"))
            ((RadioButton) findViewById(R.id.rb_female)).setChecked(true);
        else
            ((RadioButton) findViewById(R.id.rb_other)).setChecked(true);

        findViewById(R.id.rb_male).setClickable(false);
        findViewById(R.id.rb_female).setClickable(false);
        findViewById(R.id.rb_other).setClickable(false);
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.profile);
    }

    /**
     * This screen sends no request of its own, so there is nothing to replay after a token
     * refresh.
     */
    @Override
    public void refreshTokenResponse(JSONObject result) {

    }
}
