// Part of the stand-in for the ride service's server: the wallet (adding money by
// card or after a payment gateway, mobile money, the PayMob/Mlajan payment page, PayDunya, sending
// balance to another user). Every payment is answered by Backend.billing (declined by default).
package com.jalviren.stubs.backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WalletRoutes {
    private final Backend backend;
    /** Payment pages not yet paid: id -> {user id, amount, title}. */
    private final Map<String, String[]> pages = new HashMap<>();

    private WalletRoutes(Backend backend) {
        this.backend = backend;
    }

    public static void register(Backend backend) {
        WalletRoutes r = new WalletRoutes(backend);
        backend.route("/api/user/add/money", r::addMoneyByCard);
        backend.route("/api/user/add/money_new", r::addMoneyAfterGateway);
        backend.route("/api/user/payment/mtn", r::mobileMoney);
        backend.route("/api/user/paydunya-payment", r::payDunya);
        backend.route("/api/user/paymob-payment", r::paymentPageRequest);
        backend.route("/api/user/mlajan-payment", r::paymentPageRequest);
        backend.route("/api/user/payment/page", r::paymentPage);
        backend.route("/api/user/payment/pay", r::payPage);
        backend.route("/api/user/payment/result", r::paymentResult);
        backend.route("/api/user/wallet/transfer", r::transfer);
    }

    /** POST {card_id, amount}: charges the card -> {user:{wallet_balance, ...}}; declined -> 402. */
    private void addMoneyByCard(Exchange ex) throws IOException {
        User u = ex.auth();
        double amount = amount(ex);
        Card card = null;
        for (Card c : u.cards) {
            if (c.id.equals(ex.param("card_id"))) card = c;
        }
        if (card == null) throw new Exchange.Fail(422, Exchange.message("Card not found."));
        if (!backend.billing.charge(u.id, amount, "Wallet top-up by " + card.brand + " " + card.lastFour)) {
            throw new Exchange.Fail(402, Exchange.message("The card was declined."));
        }
        ex.json(200, credit(u, amount));
    }

    /**
     * POST {amount, type} after a gateway said paid: a payment this backend took (mobile money, the
     * payment page) is credited as it is; any other is charged now -> {user:{..}, wallet_balance}.
     */
    private void addMoneyAfterGateway(Exchange ex) throws IOException {
        User u = ex.auth();
        double amount = amount(ex);
        if (u.gatewayPaid >= amount) {
            u.gatewayPaid -= amount;
        } else if (!backend.billing.charge(u.id, amount, "Wallet top-up by " + ex.param("type"))) {
            throw new Exchange.Fail(402, Exchange.message("The payment was declined."));
        }
        ex.json(200, credit(u, amount));
    }

    /** POST {mobile_number, amount, request_id} -> {"status":"success"|"failed"}. */
    private void mobileMoney(Exchange ex) throws IOException {
        User u = ex.auth();
        boolean paid = take(u, amount(ex), "Mobile money from " + ex.param("mobile_number"));
        JsonObject body = Exchange.message(paid ? "Paid" : "The payment was declined.");
        body.addProperty("status", paid ? "success" : "failed");
        ex.json(200, body);
    }

    /** POST {amount, mobile_number} -> {"token":".."}; declined -> 402. */
    private void payDunya(Exchange ex) throws IOException {
        User u = ex.auth();
        if (!take(u, amount(ex), "PayDunya from " + ex.param("mobile_number"))) {
            throw new Exchange.Fail(402, Exchange.message("The payment was declined."));
        }
        JsonObject body = Exchange.message("Paid");
        body.addProperty("token", UUID.randomUUID().toString());
        ex.json(200, body);
    }

    /** POST {amount, title[, type]} -> {"url": the payment page}. */
    private void paymentPageRequest(Exchange ex) throws IOException {
        User u = ex.auth();
        String id = UUID.randomUUID().toString().replace("-", "");
        pages.put(id, new String[]{u.id, String.valueOf(amount(ex)), ex.param("title")});
        JsonObject body = new JsonObject();
        body.addProperty("url", backend.url() + "api/user/payment/page?id=" + id);
        ex.json(200, body);
    }

    /** GET ?id= -> the page: the amount, a Pay button and a Cancel link. */
    private void paymentPage(Exchange ex) throws IOException {
        String[] page = pages.get(ex.param("id"));
        if (page == null) throw new Exchange.Fail(404, Exchange.message("Payment not found."));
        html(ex, 200, "<h2>" + escape(page[2]) + "</h2><p>Amount: " + page[1] + "</p>"
                + "<form method=\"post\" action=\"/api/user/payment/pay\"><input type=\"hidden\" name=\"id\" value=\""
                + ex.param("id") + "\"><button type=\"submit\">Pay</button></form>"
                + "<p><a href=\"/api/user/payment/result?success=false\">Cancel</a></p>");
    }

    /** POST id: takes the payment, then sends the browser to the result URL (success=true|false). */
    private void payPage(Exchange ex) throws IOException {
        String[] page = pages.remove(ex.param("id"));
        if (page == null) throw new Exchange.Fail(404, Exchange.message("Payment not found."));
        boolean paid = take(backend.users.get(page[0]), Double.parseDouble(page[1]), page[2]);
        ex.http.getResponseHeaders().set("Location", "/api/user/payment/result?success=" + paid);
        ex.send(303, "text/plain", new byte[0]);
    }

    /** GET ?success= -> a closing page (the app's payment screen ends on this URL). */
    private void paymentResult(Exchange ex) throws IOException {
        html(ex, 200, ex.param("success").equals("true") ? "<h2>Payment complete</h2>" : "<h2>Payment not completed</h2>");
    }

    /** POST {mobile, amount}: moves balance to the user with that mobile -> {wallet_balance, message}. */
    private void transfer(Exchange ex) throws IOException {
        User u = ex.auth();
        double amount = amount(ex);
        User to = null;
        for (User other : backend.users.values()) {
            if (!other.mobile.isEmpty() && other.mobile.equals(ex.param("mobile").trim())) to = other;
        }
        if (to == null || to == u) throw new Exchange.Fail(422, Exchange.message("No other user has this mobile number."));
        if (amount > u.walletBalance) throw new Exchange.Fail(422, Exchange.message("The wallet balance is too low."));
        u.walletBalance -= amount;
        to.walletBalance += amount;
        JsonObject body = Exchange.message("Balance sent");
        body.addProperty("wallet_balance", u.walletBalance);
        ex.json(200, body);
    }

    /** A payment this backend takes itself; kept on the user until add/money_new credits it. */
    private boolean take(User u, double amount, String what) {
        boolean paid = backend.billing.charge(u.id, amount, what);
        if (paid) u.gatewayPaid += amount;
        return paid;
    }

    private static JsonObject credit(User u, double amount) {
        u.walletBalance += amount;
        JsonObject body = Exchange.message("Money added");
        body.add("user", u.json());
        body.addProperty("wallet_balance", u.walletBalance);
        return body;
    }

    private static double amount(Exchange ex) {
        try {
            double amount = Double.parseDouble(ex.param("amount").trim());
            if (amount > 0) return amount;
        } catch (NumberFormatException ignored) {
        }
        throw new Exchange.Fail(422, Exchange.message("Please enter a valid amount."));
    }

    private static void html(Exchange ex, int status, String body) throws IOException {
        ex.send(status, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
