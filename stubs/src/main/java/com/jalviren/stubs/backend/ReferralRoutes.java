// Part of the stand-in for the ride service's server: the user's details with their referral
// code and how many people signed up with it.
package com.jalviren.stubs.backend;

import com.google.gson.JsonObject;

import java.io.IOException;

public class ReferralRoutes {
    private final Backend backend;

    private ReferralRoutes(Backend backend) {
        this.backend = backend;
    }

    public static void register(Backend backend) {
        backend.route("/api/user/details", new ReferralRoutes(backend)::details);
    }

    /** The code a user shares; others enter it as referral_code when they sign up. */
    public static String codeOf(User u) {
        return "RIDE" + (1000 + Integer.parseInt(u.id));
    }

    /**
     * GET -> the user JSON plus referral_code, user_referral_count and provider_referral_count
     * (drivers do not sign up here, so always 0).
     */
    private void details(Exchange ex) throws IOException {
        User u = ex.auth();
        String code = codeOf(u);
        long riders = backend.users.values().stream().filter(o -> o.referralCode.equalsIgnoreCase(code)).count();
        JsonObject body = u.json();
        body.addProperty("referral_code", code);
        body.addProperty("user_referral_count", riders);
        body.addProperty("provider_referral_count", 0);
        ex.json(200, body);
    }
}
