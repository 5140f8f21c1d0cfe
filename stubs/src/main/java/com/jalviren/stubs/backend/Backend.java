// Stands in for the ride service's server: a small in-memory HTTP server (JDK HttpServer) that
// answers the paths the app calls. Each area registers its paths in its own route class
// (AuthRoutes, ...). Start it in-process with Backend.start(0), or as a process with main().
package com.jalviren.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Backend {
    public interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    /** App settings served by /api/user/constants, in file order (an entry's id is its position). */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** Users by id. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Access tokens -> user id. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Expired access tokens -> user id: other paths answer 401 to them, the token refresh takes them. */
    public final Map<String, String> expiredTokens = new HashMap<>();
    /** Stored files (pictures, documents) by path under /storage/. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Documents a user must upload when user_verification is "1": id -> name. */
    public final Map<Integer, String> documentTypes = new LinkedHashMap<>();
    /** FAQs (question, answer), loaded from faqs.json. */
    public final List<JsonObject> faqs = new ArrayList<>();
    /** Drivers by provider id, and service types by id (from trips.json). */
    public final Map<String, JsonObject> providers = new LinkedHashMap<>();
    public final Map<String, JsonObject> serviceTypes = new LinkedHashMap<>();
    /** The trips every new user starts with (from trips.json). */
    public final List<JsonObject> seedTrips = new ArrayList<>();
    /** Card charges and gateway payments; declines unless a test replaces it. */
    public Billing billing = Billing.DECLINE;
    /** Subscription packages (packages.json) by id. */
    public final Map<Integer, JsonObject> packages = new LinkedHashMap<>();
    /** Ride requests booked from home, by request id (BookingRoutes). */
    public final Map<String, BookingRoutes.Ride> rides = new LinkedHashMap<>();

    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer server;

    public Backend() {
        loadSettings();
        documentTypes.put(1, "Driving licence");
        documentTypes.put(2, "Identity card");
        route("/storage/", this::serveFile);
        AuthRoutes.register(this);
        CardRoutes.register(this);
        WalletRoutes.register(this);
        BankAccountRoutes.register(this);
        DonationRoutes.register(this);
        InboxRoutes.register(this);
        DocumentRoutes.register(this);
        ReferralRoutes.register(this);
        ProfileRoutes.register(this);
        SubscriptionRoutes.register(this);
        TripRoutes.register(this);
        DriverRoutes.register(this);
        BookingRoutes.register(this);
    }

    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext("/", http -> {
            try {
                b.dispatch(new Exchange(b, http));
            } finally {
                http.close();
            }
        });
        b.server.start();
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(b.url());
    }

    /**
     * Registers a handler. A path ending in "/" answers every path under it; any other path
     * answers itself, with or without a trailing "/". Returns the handler it replaces, or null.
     */
    public Handler route(String path, Handler handler) {
        return routes.put(path, handler);
    }

    public synchronized String setting(String key) {
        String v = settings.get(key);
        return v == null ? "" : v;
    }

    public synchronized void setting(String key, String value) {
        settings.put(key, value);
    }

    public synchronized User addUser() {
        User u = new User(String.valueOf(users.size() + 1));
        users.put(u.id, u);
        for (JsonObject trip : seedTrips) u.trips.add(trip.deepCopy());
        return u;
    }

    public synchronized String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return token;
    }

    /** Expires every access token given so far, as the server does when their time is up. */
    public synchronized void expireTokens() {
        expiredTokens.putAll(tokens);
        tokens.clear();
    }

    private synchronized void dispatch(Exchange ex) throws IOException {
        String path = ex.path();
        Handler h = routes.get(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        String best = "";
        if (h == null) {
            for (String p : routes.keySet()) {
                if (p.endsWith("/") && path.startsWith(p) && p.length() > best.length()) best = p;
            }
            h = routes.get(best);
        }
        try {
            if (h == null) throw new Exchange.Fail(404, Exchange.message("Not found."));
            h.handle(ex);
        } catch (Exchange.Fail f) {
            ex.json(f.status, f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.json(500, Exchange.message("Server error: " + e));
        }
    }

    private void serveFile(Exchange ex) throws IOException {
        String path = ex.path().substring("/storage/".length());
        byte[] data = files.get(path);
        if (data == null) throw new Exchange.Fail(404, Exchange.message("File not found."));
        String type = URLConnection.guessContentTypeFromName(path);
        ex.send(200, type == null ? "application/octet-stream" : type, data);
    }

    private void loadSettings() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/settings.json")) {
            JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                settings.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
