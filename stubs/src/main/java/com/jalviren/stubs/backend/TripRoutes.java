// Part of the stand-in for the ride service's server: the user's trips (history and upcoming lists,
// trip details, cancelling a scheduled trip), seeded for every new user from trips.json.
package com.jalviren.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TripRoutes {
    private final Backend backend;

    private TripRoutes(Backend backend) {
        this.backend = backend;
    }

    public static void register(Backend backend) {
        TripRoutes r = new TripRoutes(backend);
        r.load();
        backend.route("/api/user/trips", r::trips);
        backend.route("/api/user/trip/details", r::details);
        backend.route("/api/user/upcoming/trips", r::upcoming);
        backend.route("/api/user/upcoming/trip/details", r::details);
        backend.route("/api/user/cancel/request", r::cancel);
    }

    /** GET ?status=CANCELLED -> the cancelled trips; without it the completed ones. */
    private void trips(Exchange ex) throws IOException {
        User u = ex.auth();
        ex.json(200, list(u, ex.param("status").equalsIgnoreCase("CANCELLED") ? "CANCELLED" : "COMPLETED"));
    }

    /** GET ?request_id= -> [trip], or [] for an unknown id. */
    private void details(Exchange ex) throws IOException {
        User u = ex.auth();
        JsonArray body = new JsonArray();
        JsonObject trip = find(u, ex.param("request_id"));
        if (trip != null) body.add(tripJson(u, trip));
        ex.json(200, body);
    }

    /** GET -> the scheduled trips. */
    private void upcoming(Exchange ex) throws IOException {
        ex.json(200, list(ex.auth(), "SCHEDULED"));
    }

    /** POST JSON {request_id, cancel_reason}: a scheduled trip moves to the cancelled ones. */
    private void cancel(Exchange ex) throws IOException {
        User u = ex.auth();
        JsonObject trip = find(u, ex.param("request_id"));
        if (trip == null || !trip.get("status").getAsString().equals("SCHEDULED")) {
            throw new Exchange.Fail(422, Exchange.message("This trip cannot be cancelled."));
        }
        trip.addProperty("status", "CANCELLED");
        trip.addProperty("cancel_reason", reasonText(ex.param("cancel_reason")));
        ex.json(200, Exchange.message("Your trip is cancelled."));
    }

    /** A preset reason comes as the id of its setting (its position, as /constants numbers them). */
    private String reasonText(String reason) {
        int id = 1;
        for (Map.Entry<String, String> e : backend.settings.entrySet()) {
            if (String.valueOf(id++).equals(reason) && e.getKey().startsWith("cancel_reason_customer_")) return e.getValue();
        }
        return reason;
    }

    JsonArray list(User u, String status) {
        JsonArray list = new JsonArray();
        for (JsonObject trip : u.trips) {
            if (trip.get("status").getAsString().equals(status)) list.add(tripJson(u, trip));
        }
        return list;
    }

    static JsonObject find(User u, String id) {
        for (JsonObject trip : u.trips) {
            if (trip.get("id").getAsString().equals(id)) return trip;
        }
        return null;
    }

    /** The stored trip with its service type and its driver (as this user marked them) filled in. */
    private JsonObject tripJson(User u, JsonObject trip) {
        JsonObject o = trip.deepCopy();
        o.add("service_type", backend.serviceTypes.get(trip.get("service_type_id").getAsString()));
        o.add("provider", trip.has("provider_id") ? DriverRoutes.provider(backend, u, trip.get("provider_id").getAsString()) : null);
        return o;
    }

    private void load() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/trips.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("providers").entrySet()) {
                backend.providers.put(e.getKey(), e.getValue().getAsJsonObject());
            }
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("service_types").entrySet()) {
                backend.serviceTypes.put(e.getKey(), e.getValue().getAsJsonObject());
            }
            for (JsonElement trip : data.getAsJsonArray("trips")) {
                backend.seedTrips.add(trip.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
