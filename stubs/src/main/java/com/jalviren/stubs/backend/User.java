// Stands in for a customer account on the ride service's server (part of Backend's state).
package com.jalviren.stubs.backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class User {
    public final String id;
    public String firstName = "", lastName = "", email = "", mobile = "";
    /** "sha256:<hex>" for passwords set through setPassword, otherwise the plain password. */
    public String password = "";
    public String picture = "", gender = "", genderPref = "", dob = "", address = "";
    public String vehicleMake = "", vehicleNumber = "", driverJobCode = "", referralCode = "";
    public String paymentMode = "CASH", currency = "$", sos = "911";
    public int rewardPoints;
    public double walletBalance;
    /** Gateway payments the server took itself (mobile money, payment page), not yet in the wallet. */
    public double gatewayPaid;
    /** Account review (AuthRoutes.accountStatus): an unverified email, a suspension, a new account in review. */
    public boolean emailVerified = true, suspended, inReview;
    /** Uploaded documents: document id -> storage path. */
    public final Map<Integer, String> documents = new LinkedHashMap<>();
    /** Saved payment cards. */
    public final List<Card> cards = new ArrayList<>();
    /** The saved bank account (bank_name, ifsc_code, account_number, account_name, account_type), or null. */
    public JsonObject bankAccount;
    /** The sum of the user's paid donations. */
    public double donated;
    /** Upload dates of the documents: document id -> date. */
    public final Map<Integer, LocalDate> documentDates = new LinkedHashMap<>();
    /** Notifications (id, title, message); null until first listed, then seeded by InboxRoutes. */
    public List<JsonObject> notifications;
    /** The subscribed package id and the day it runs out, or null. */
    public Integer subscription;
    public LocalDate subscriptionUntil;
    /** The last day of a free trial, or null. */
    public LocalDate trialUntil;
    /** The user's trips (completed, cancelled, scheduled), as in trips.json; seeded by Backend.addUser. */
    public final List<JsonObject> trips = new ArrayList<>();
    /** Favourite drivers: provider ids. */
    public final Set<String> favouriteProviders = new LinkedHashSet<>();
    /** Blocked drivers: provider id -> the reason given ("" for none). */
    public final Map<String, String> blockedProviders = new LinkedHashMap<>();

    public User(String id) {
        this.id = id;
    }

    public void setPassword(String plain) {
        password = hash(plain);
    }

    public boolean checkPassword(String plain) {
        if (plain == null) return false;
        return password.startsWith("sha256:") ? password.equals(hash(plain)) : password.equals(plain);
    }

    /** The user fields the app reads after sign-up, sign-in and in the profile. */
    public JsonObject json() {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(id));
        o.addProperty("first_name", firstName);
        o.addProperty("last_name", lastName);
        o.addProperty("email", email);
        o.addProperty("mobile", mobile);
        o.addProperty("picture", picture);
        o.addProperty("gender", gender);
        o.addProperty("gender_pref", genderPref);
        o.addProperty("dob", dob);
        o.addProperty("address", address);
        o.addProperty("vehicle_make", vehicleMake);
        o.addProperty("vehicle_number", vehicleNumber);
        o.addProperty("driver_job_code", driverJobCode);
        o.addProperty("reward_points", rewardPoints);
        o.addProperty("wallet_balance", walletBalance);
        o.addProperty("payment_mode", paymentMode);
        o.addProperty("currency", currency);
        o.addProperty("sos", sos);
        return o;
    }

    private static String hash(String plain) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("sha256:");
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
