// Part of the stand-in for the ride service's server: the profile edit.
package com.jalviren.stubs.backend;

import java.io.IOException;

public class ProfileRoutes {

    public static void register(Backend backend) {
        backend.route("/api/user/profile", ProfileRoutes::update);
    }

    /** Multipart POST of the profile fields, file part "picture" optional -> the user's fields. */
    private static void update(Exchange ex) throws IOException {
        User u = ex.auth();
        u.firstName = ex.param("first_name");
        u.lastName = ex.param("last_name");
        u.email = ex.param("email").trim();
        u.mobile = ex.param("mobile").trim();
        u.gender = ex.param("gender");
        u.genderPref = ex.param("gender_pref");
        u.dob = ex.param("dob");
        u.address = ex.param("address");
        u.vehicleMake = ex.param("vehicle_make");
        u.vehicleNumber = ex.param("vehicle_number");
        Exchange.Part picture = ex.file("picture");
        if (picture != null) {
            u.picture = "profile/" + u.id + ".jpg";
            ex.backend.files.put(u.picture, picture.data);
        }
        ex.json(200, u.json());
    }
}
