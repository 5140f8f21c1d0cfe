// Part of the stand-in for the ride service's server: the customer's bank account.
package com.jalviren.stubs.backend;

import com.google.gson.JsonObject;

import java.io.IOException;

public class BankAccountRoutes {
    private static final String[] FIELDS = {"bank_name", "ifsc_code", "account_number", "account_name", "account_type"};

    public static void register(Backend backend) {
        backend.route("/api/user/bank-account", BankAccountRoutes::bankAccount);
    }

    /**
     * GET -> {"status":200,"data":{bank_name, ifsc_code, account_number, account_name, account_type} or null}.
     * POST form with those fields -> {"error":false}; {"error":true,"message":..} when one is empty or
     * the account number is not all digits.
     */
    private static void bankAccount(Exchange ex) throws IOException {
        User u = ex.auth();
        JsonObject body = new JsonObject();
        if (ex.method().equals("POST")) {
            JsonObject account = new JsonObject();
            for (String f : FIELDS) {
                if (ex.param(f).trim().isEmpty()) {
                    fail(ex, "The " + f.replace('_', ' ') + " field is required.");
                    return;
                }
                account.addProperty(f, ex.param(f).trim());
            }
            if (!account.get("account_number").getAsString().matches("[0-9]+")) {
                fail(ex, "The account number must contain only digits.");
                return;
            }
            u.bankAccount = account;
            body.addProperty("error", false);
        } else {
            body.addProperty("status", 200);
            body.add("data", u.bankAccount);
        }
        ex.json(200, body);
    }

    private static void fail(Exchange ex, String message) throws IOException {
        JsonObject body = Exchange.message(message);
        body.addProperty("error", true);
        ex.json(200, body);
    }
}
