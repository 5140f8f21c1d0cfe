// Part of the stand-in for the ride service's server: donations, charged through the billing stand-in.
package com.jalviren.stubs.backend;

import com.google.gson.JsonObject;

import java.io.IOException;

public class DonationRoutes {

    public static void register(Backend backend) {
        backend.route("/api/user/donate", DonationRoutes::donate);
    }

    /**
     * POST form: amount, payment_method -> {"error":false,"message":..} when billing answers paid,
     * otherwise {"error":true,"message":..}.
     */
    private static void donate(Exchange ex) throws IOException {
        User u = ex.auth();
        double amount;
        try {
            amount = Double.parseDouble(ex.param("amount").trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        String message;
        boolean paid = false;
        if (!(amount > 0)) {
            message = "The amount must be a positive number.";
        } else if (ex.param("payment_method").trim().isEmpty()) {
            message = "Please choose a payment method.";
        } else if (!ex.backend.billing.charge(u.id, amount, "donation")) {
            message = "The payment was declined.";
        } else {
            u.donated += amount;
            paid = true;
            message = "Thank you for your donation!";
        }
        JsonObject body = Exchange.message(message);
        body.addProperty("error", !paid);
        ex.json(200, body);
    }
}
