// Part of the stand-in for the ride service's server: subscription packages (packages.json), subscribing
// (a user without a card gets status 450; the price goes through the billing stand-in) and cancelling.
package com.jalviren.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public class SubscriptionRoutes {

    public static void register(Backend backend) {
        try (InputStream in = SubscriptionRoutes.class.getResourceAsStream("/backend/packages.json")) {
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                backend.packages.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        backend.route("/api/user/subscriptions", SubscriptionRoutes::list);
        backend.route("/api/user/subscriptions/subscribe", SubscriptionRoutes::subscribe);
        backend.route("/api/user/subscriptions/cancel", SubscriptionRoutes::cancel);
    }

    /** GET -> the packages answer (see answer). */
    private static void list(Exchange ex) throws IOException {
        ex.json(200, answer(ex.backend, ex.auth(), null));
    }

    /**
     * POST form: package_id (a package's id) -> the packages answer with a message when paid;
     * otherwise {"status":450 (no card) | 402 (declined) | 404 (unknown package),"message":..}.
     */
    private static void subscribe(Exchange ex) throws IOException {
        User u = ex.auth();
        JsonObject pkg;
        try {
            pkg = ex.backend.packages.get(Integer.valueOf(ex.param("package_id").trim()));
        } catch (NumberFormatException e) {
            pkg = null;
        }
        JsonObject body;
        if (pkg == null) {
            body = status(404, "Unknown package.");
        } else if (u.cards.isEmpty()) {
            body = status(450, "Please add a card to subscribe.");
        } else if (!ex.backend.billing.charge(u.id, pkg.get("price").getAsDouble(), "subscription " + pkg.get("pkg_id").getAsString())) {
            body = status(402, "The payment was declined.");
        } else {
            u.subscription = pkg.get("id").getAsInt();
            u.subscriptionUntil = LocalDate.now().plusDays(pkg.get("days").getAsInt());
            body = answer(ex.backend, u, "Subscribed to " + pkg.get("title").getAsString() + ".");
        }
        ex.json(200, body);
    }

    /** POST -> the packages answer with a message; {"status":400,..} when there is no subscription. */
    private static void cancel(Exchange ex) throws IOException {
        User u = ex.auth();
        JsonObject body;
        if (u.subscription == null) {
            body = status(400, "You have no subscription.");
        } else {
            u.subscription = null;
            u.subscriptionUntil = null;
            body = answer(ex.backend, u, "Your subscription is cancelled.");
        }
        ex.json(200, body);
    }

    /**
     * {"status":200,"is_sub","is_trial","trial_expires" (a note, "" without a trial),"packages":[{id, pkg_id,
     * is_sub, title, amount, rides_count, and for the subscribed one rides_left, remaining_days}]}
     */
    private static JsonObject answer(Backend backend, User u, String message) {
        LocalDate today = LocalDate.now();
        boolean subscribed = u.subscription != null && !u.subscriptionUntil.isBefore(today);
        boolean trial = u.trialUntil != null && !u.trialUntil.isBefore(today);
        JsonObject body = status(200, message);
        body.addProperty("is_sub", subscribed);
        body.addProperty("is_trial", trial);
        body.addProperty("trial_expires", trial ? "Your free trial ends on " + u.trialUntil + "." : "");
        JsonArray list = new JsonArray();
        for (JsonObject p : backend.packages.values()) {
            boolean mine = subscribed && u.subscription == p.get("id").getAsInt();
            JsonObject o = new JsonObject();
            o.add("id", p.get("id"));
            o.add("pkg_id", p.get("pkg_id"));
            o.addProperty("is_sub", mine);
            o.add("title", p.get("title"));
            o.addProperty("amount", backend.setting("currency_symbol") + String.format(Locale.ROOT, "%.2f", p.get("price").getAsDouble()));
            o.add("rides_count", p.get("rides_count"));
            if (mine) {
                o.add("rides_left", p.get("rides_count"));
                o.addProperty("remaining_days", ChronoUnit.DAYS.between(today, u.subscriptionUntil));
            }
            list.add(o);
        }
        body.add("packages", list);
        return body;
    }

    private static JsonObject status(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (message != null) o.addProperty("message", message);
        return o;
    }
}
