/*
 * Shows the name, phone, email and rating of the Driver passed as the "driver" Serializable extra,
 * under the driver_s_details title.
 */
package com.jalviren.customer.Activities;

import android.os.Bundle;

import com.jalviren.customer.Models.Driver;
import com.jalviren.customer.R;
import com.jalviren.customer._base.BaseActivity;

import org.json.JSONObject;

/**
 * Shows the driver passed as the "driver" extra.
 */
public class ShowProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's onCreate already runs with
        // this layout in place.
        setContentView(R.layout.activity_show_profile);
        super.onCreate(savedInstanceState);
        Driver driver = (Driver) getIntent().getSerializableExtra("driver");
        // Without the extra the cast gives null and the text views keep their layout defaults.
        if (driver != null) {
            setTextInTv(R.id.profile_username, driver.getFname() + " " + driver.getLname());
            setTextInTv(R.id.profile_phone, driver.getMobile());
            setTextInTv(R.id.profile_email, driver.getEmail());
            setTextInTv(R.id.tv_rating, driver.getRating());
        }
    }

    @Override
    public void refreshTokenResponse(JSONObject tokenObj) {
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.driver_s_details);
    }
}
