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
        u.email = ex.param("email").trim();
        u.mobile = ex.param("mobile").trim();
        AuthRoutes.profile(u, ex);
        ex.json(200, u.json());
    }
}
