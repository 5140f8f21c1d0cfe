// Part of the stand-in for the ride service's server: settings, city, sign-up, sign-in, token
// refresh, account status and the documents a new account uploads.
package com.jalviren.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

/**
 * The constructor is private, so register is the only way in; handlers reject bad input by
 * throwing Exchange.Fail, which Backend.dispatch turns into a JSON answer with that status.
 */
public class AuthRoutes {
    private final Backend backend;

    private AuthRoutes(Backend backend) {
        this.backend = backend;
    }

    /**
     * Registering a path again replaces its handler, so if two route classes share a path, the one
     * registered later in Backend's constructor wins.
     */
    public static void register(Backend backend) {
        AuthRoutes r = new AuthRoutes(backend);
        backend.route("/api/user/constants", r::constants);
        backend.route("/api/user/city", r::city);
        backend.route("/api/user/register", r::register);
        backend.route("/api/user/login", r::login);
        backend.route("/api/user/refresh/token", r::refreshToken);
        backend.route("/api/user/request/check", r::accountStatus);
        backend.route("/api/user/documents", r::documents);
        backend.route("/api/user/documents/upload", r::uploadDocument);
    }

    /** GET ?lang= -> {"data":[{"id":1,"key":"..","value":".."}, ...]} */
    private void constants(Exchange ex) throws IOException {
        JsonArray data = new JsonArray();
        for (Map.Entry<String, String> e : backend.settings.entrySet()) {
            JsonObject o = new JsonObject();
            // The id is the entry's position counting from 1, so it follows the settings map's
            // order: a setting removed and put back gets the last id.
            o.addProperty("id", data.size() + 1);
            o.addProperty("key", e.getKey());
            o.addProperty("value", e.getValue());
            data.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        ex.json(200, body);
    }

    /** GET -> {"verification":false} */
    private void city(Exchange ex) throws IOException {
        JsonObject body = new JsonObject();
        // setting gives "" for a missing key, so a missing verification setting answers false
        // instead of failing.
        body.addProperty("verification", backend.setting("verification").equals("1"));
        ex.json(200, body);
    }

    /** Multipart (or urlencoded) POST; file part "picture" is optional. */
    private void register(Exchange ex) throws IOException {
        String email = ex.param("email").trim(), mobile = ex.param("mobile").trim();
        // The checks run as email, mobile, password, and the first failure ends the request, so a
        // taken email with no password reports only the email. An empty email or mobile skips its
        // check, so several accounts may share an empty one.
        if (!email.isEmpty() && findUser(email, "") != null) {
            throw new Exchange.Fail(422, fieldError("email", "The email has already been taken."));
        }
        if (!mobile.isEmpty() && findUser("", mobile) != null) {
            throw new Exchange.Fail(422, fieldError("mobile", "The mobile has already been taken."));
        }
        if (ex.param("password").isEmpty()) {
            throw new Exchange.Fail(422, fieldError("password", "The password field is required."));
        }
        // The user is created only after every check passes; addUser numbers it and gives it
        // copies of the seed trips.
        User u = backend.addUser();
        u.email = email;
        u.mobile = mobile;
        u.setPassword(ex.param("password"));
        u.driverJobCode = ex.param("driver_job_code");
        u.referralCode = ex.param("referral_code");
        profile(u, ex);
        ex.json(200, session(u));
    }

    /** The profile fields that sign-up and the profile edit send, and the picture if one came. */
    static void profile(User u, Exchange ex) {
        // Every field is overwritten, so on a profile edit a field the request leaves out is still
        // replaced by whatever ex.param gives for it.
        u.firstName = ex.param("first_name");
        u.lastName = ex.param("last_name");
        u.gender = ex.param("gender");
        u.genderPref = ex.param("gender_pref");
        u.dob = ex.param("dob");
        u.address = ex.param("address");
        u.vehicleMake = ex.param("vehicle_make");
        u.vehicleNumber = ex.param("vehicle_number");
        Exchange.Part picture = ex.file("picture");
        if (picture != null) {
            // For user 3 sending "Me.PNG" the path is profile/3.png, served under
            // /storage/profile/3.png; the id must be set already, which addUser does.
            u.picture = "profile/" + u.id + "." + extension(picture.filename);
            ex.backend.files.put(u.picture, picture.data);
        }
    }

    /** POST form: email or mobile, password -> the same answer as register. */
    private void login(Exchange ex) throws IOException {
        // With a non-empty email only the email is compared and the mobile is ignored; with both
        // empty findUser gives null. An unknown account and a wrong password get the same answer.
        User u = findUser(ex.param("email").trim(), ex.param("mobile").trim());
        if (u == null || !u.checkPassword(ex.param("password"))) {
            throw new Exchange.Fail(422, Exchange.message("These credentials do not match our records."));
        }
        // Each login adds a new access token to backend.tokens, and the tokens given earlier stay
        // valid.
        ex.json(200, session(u));
    }

    /**
     * POST with the Bearer access token, valid or expired -> {"access_token":".."}; the old token
     * stays as it was.
     */
    private void refreshToken(Exchange ex) throws IOException {
        // The token without its "Bearer " prefix is looked up among the expired tokens first, and
        // is not removed from them, so it can be refreshed again; any other token is left to
        // ex.auth().
        String expired = backend.expiredTokens.get(ex.header("Authorization").replaceFirst("^Bearer ", ""));
        User u = expired == null ? ex.auth() : backend.users.get(expired);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", backend.newToken(u));
        ex.json(200, body);
    }

    /**
     * GET -> {"account_status":"approved"|"suspended"|"verify_email"|"doc_required"|"onboarding"|"low_balance"
     * |"subscription_expired"}
     */
    private void accountStatus(Exchange ex) throws IOException {
        User u = ex.auth();
        // The first condition that holds wins: a suspended user with an unverified email answers
        // suspended, and a user in review with a negative balance answers onboarding. With
        // user_verification "1" and types 1 and 2, a user who uploaded only 1 gets doc_required.
        String status = "approved";
        if (u.suspended) {
            status = "suspended";
        } else if (!u.emailVerified) {
            status = "verify_email";
        } else if (backend.setting("user_verification").equals("1")
                && !u.documents.keySet().containsAll(backend.documentTypes.keySet())) {
            status = "doc_required";
        } else if (u.inReview) {
            status = "onboarding";
        } else if (u.walletBalance < 0) {
            status = "low_balance";
        } else if (backend.setting("rider_subscription_module").equals("1")
                && u.subscriptionUntil != null && u.subscriptionUntil.isBefore(LocalDate.now())) {
            status = "subscription_expired";
        }
        JsonObject body = new JsonObject();
        body.addProperty("account_status", status);
        ex.json(200, body);
    }

    /** GET -> {"documents":[{"id":1,"name":"..","uploaded":false}, ...]} */
    private void documents(Exchange ex) throws IOException {
        User u = ex.auth();
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> d : backend.documentTypes.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", d.getKey());
            o.addProperty("name", d.getValue());
            o.addProperty("uploaded", u.documents.containsKey(d.getKey()));
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("documents", list);
        ex.json(200, body);
    }

    /** Multipart POST: document_id and file part "document". */
    private void uploadDocument(Exchange ex) throws IOException {
        User u = ex.auth();
        Integer id;
        try {
            // A missing or non-numeric id becomes null and gets the same 422 as a number that is
            // not a document type.
            id = Integer.valueOf(ex.param("document_id").trim());
        } catch (NumberFormatException e) {
            id = null;
        }
        if (id == null || !backend.documentTypes.containsKey(id)) {
            throw new Exchange.Fail(422, Exchange.message("Unknown document."));
        }
        Exchange.Part file = ex.file("document");
        if (file == null) throw new Exchange.Fail(422, Exchange.message("The document file is required."));
        // User 2 sending "scan.PDF" for type 1 gives documents/2/1.pdf. Uploading the same type
        // again replaces both the path and the date.
        String path = "documents/" + u.id + "/" + id + "." + extension(file.filename);
        backend.files.put(path, file.data);
        u.documents.put(id, path);
        u.documentDates.put(id, java.time.LocalDate.now());
        ex.json(200, Exchange.message("Document uploaded"));
    }

    private User findUser(String email, String mobile) {
        for (User u : backend.users.values()) {
            // Users are scanned in id order and the first match is returned; the email match
            // ignores case, the mobile must be equal.
            if (!email.isEmpty() ? u.email.equalsIgnoreCase(email) : !mobile.isEmpty() && u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject session(User u) {
        // The access token goes into backend.tokens; the refresh_token is random and not kept, as
        // the token refresh goes by the access token instead.
        JsonObject o = u.json();
        o.addProperty("access_token", backend.newToken(u));
        o.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        o.addProperty("token_type", "Bearer");
        return o;
    }

    private static JsonObject fieldError(String field, String text) {
        // fieldError("email", text) gives {"email":[text]}, a list of messages per field.
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        a.add(text);
        o.add(field, a);
        return o;
    }

    private static String extension(String filename) {
        // "a.b.JPEG" gives "jpeg" and a null or dotless name gives "jpg", but "photo." gives "",
        // so the stored path ends in a dot.
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot < 0 ? "jpg" : filename.substring(dot + 1).toLowerCase();
    }
}
