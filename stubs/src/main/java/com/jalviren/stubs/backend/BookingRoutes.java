// Part of the stand-in for the ride service's server: booking from home. The fare estimate, a ride
// request that the seeded drivers (drivers.json) answer with offers, accepting, declining and
// raising offers, a driver stand-in that finishes the accepted ride, and the rating with images,
// after which the ride is one of the user's trips (TripRoutes lists them).
package com.jalviren.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookingRoutes {
    /** A ride request and, once an offer is accepted, the ride. */
    public static class Ride {
        public final String id, userId;
        public double fare;
        /** SEARCHING, ACCEPTED, COMPLETED. */
        public String status = "SEARCHING";
        /** The open offers by id. */
        public final Map<String, JsonObject> offers = new LinkedHashMap<>();
        /** Offers the app has not been sent yet. */
        public final List<JsonObject> unsent = new ArrayList<>();
        public JsonObject acceptedOffer;
        public int rating;
        public String comment = "";
        /** Storage paths of the images sent with the rating. */
        public final List<String> images = new ArrayList<>();

        Ride(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    private final Backend backend;
    private final JsonObject estimate;
    private final JsonArray drivers;
    private int offerCount;

    private BookingRoutes(Backend backend) {
        this.backend = backend;
        try (InputStream in = BookingRoutes.class.getResourceAsStream("/backend/drivers.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            estimate = data.getAsJsonObject("fare_estimate");
            drivers = data.getAsJsonArray("drivers");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(Backend backend) {
        BookingRoutes r = new BookingRoutes(backend);
        // The drivers are also providers, as trips show them.
        for (JsonElement d : r.drivers) {
            JsonObject provider = new JsonObject();
            for (String key : new String[]{"id", "first_name", "last_name", "mobile", "email", "avatar", "rating"}) {
                provider.add(key, d.getAsJsonObject().get(key));
            }
            backend.providers.put(provider.get("id").getAsString(), provider);
        }
        backend.route("/api/user/fare-estimate", r::fareEstimate);
        backend.route("/api/user/send-request", r::sendRequest);
        backend.route("/api/user/request-status", r::requestStatus);
        backend.route("/api/user/accept-offer", r::acceptOffer);
        backend.route("/api/user/decline-offer", r::declineOffer);
        backend.route("/api/user/update-offer", r::updateOffer);
        backend.route("/api/user/rate", r::rate);
    }

    /** GET -> {"avg_fare":"50","min_fare":"40","max_fare":"70"} */
    private void fareEstimate(Exchange ex) throws IOException {
        ex.auth();
        ex.json(200, estimate);
    }

    /** POST {"fare":..} -> {"request_id":"1","status":"SEARCHING","offers":[..]} */
    private void sendRequest(Exchange ex) throws IOException {
        User u = ex.auth();
        Ride ride = new Ride(String.valueOf(backend.rides.size() + 1), u.id);
        ride.fare = fare(ex.param("fare"));
        backend.rides.put(ride.id, ride);
        makeOffers(ride);
        JsonObject body = status(ride);
        body.addProperty("request_id", ride.id);
        ex.json(200, body);
    }

    /**
     * GET ?request_id= -> {"status":..,"fare":..,"offers":[offers not sent yet],"provider":{..}}.
     * The driver stand-in finishes an accepted ride by the next check.
     */
    private void requestStatus(Exchange ex) throws IOException {
        Ride ride = ride(ex);
        JsonObject body = status(ride);
        if (ride.status.equals("ACCEPTED")) {
            ride.status = "COMPLETED";
        }
        ex.json(200, body);
    }

    /** POST the offer with "offer_id" -> {"message":..} */
    private void acceptOffer(Exchange ex) throws IOException {
        Ride ride = ride(ex);
        JsonObject offer = ride.offers.get(ex.param("offer_id"));
        if (offer == null || !ride.status.equals("SEARCHING")) {
            throw new Exchange.Fail(422, Exchange.message("This offer is no longer available."));
        }
        ride.acceptedOffer = offer;
        ride.fare = offer.get("offer_price").getAsDouble();
        ride.status = "ACCEPTED";
        ride.offers.clear();
        ride.unsent.clear();
        ex.json(200, Exchange.message("Offer accepted"));
    }

    /** POST the offer with "offer_id" -> {"message":..}; an offer already gone is fine. */
    private void declineOffer(Exchange ex) throws IOException {
        Ride ride = ride(ex);
        ride.offers.remove(ex.param("offer_id"));
        ex.json(200, Exchange.message("Offer declined"));
    }

    /**
     * POST {"client_offer":..,"request_id":..} -> {"message":..}; the drivers offer again. The
     * earlier offers stay open until they are declined or one is accepted.
     */
    private void updateOffer(Exchange ex) throws IOException {
        Ride ride = ride(ex);
        if (!ride.status.equals("SEARCHING")) {
            throw new Exchange.Fail(422, Exchange.message("This request is no longer open."));
        }
        ride.fare = fare(ex.param("client_offer"));
        ride.unsent.clear();
        makeOffers(ride);
        ex.json(200, Exchange.message("Your fare is raised. Drivers are sending new offers."));
    }

    /** Multipart POST: request_id, rating, comment, files user_report_images[0..2]. */
    private void rate(Exchange ex) throws IOException {
        Ride ride = ride(ex);
        int rating;
        try {
            rating = Integer.parseInt(ex.param("rating").trim());
        } catch (NumberFormatException e) {
            rating = 0;
        }
        if (!ride.status.equals("COMPLETED")) {
            throw new Exchange.Fail(422, Exchange.message("The ride is not finished yet."));
        }
        if (rating < 1 || rating > 5) {
            throw new Exchange.Fail(422, Exchange.message("Please choose a rating from 1 to 5."));
        }
        ride.rating = rating;
        ride.comment = ex.param("comment");
        ride.images.clear();
        for (int i = 0; i < 3; i++) {
            Exchange.Part image = ex.file("user_report_images[" + i + "]");
            if (image != null) {
                String path = "reviews/" + ride.id + "/" + i + ".jpg";
                backend.files.put(path, image.data);
                ride.images.add(path);
            }
        }
        User u = backend.users.get(ride.userId);
        u.trips.add(0, trip(u, ride));
        ex.json(200, Exchange.message("Thank you for rating your ride"));
    }

    /** The rated ride as a completed trip, in the fields of trips.json. */
    private JsonObject trip(User u, Ride ride) {
        int id = 1;
        for (JsonObject t : u.trips) id = Math.max(id, t.get("id").getAsInt() + 1);
        JsonObject trip = new JsonObject();
        trip.addProperty("id", id);
        trip.addProperty("booking_id", "TRP" + (1000 + id));
        trip.addProperty("status", "COMPLETED");
        trip.addProperty("provider_id", ride.acceptedOffer.get("provider_id").getAsString());
        trip.addProperty("service_type_id", backend.serviceTypes.keySet().iterator().next());
        trip.addProperty("assigned_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        trip.addProperty("payment_mode", u.paymentMode);
        trip.addProperty("amount", String.format(Locale.ROOT, "%.2f", ride.fare));
        trip.addProperty("tip_amount", "0");
        trip.addProperty("use_wallet", "0");
        JsonObject rating = new JsonObject();
        rating.addProperty("provider_rating", String.valueOf(ride.rating));
        rating.addProperty("provider_comment", ride.comment);
        trip.add("rating", rating);
        trip.add("driver_report_images", new JsonArray());
        return trip;
    }

    /** The signed-in user's ride named by request_id; 422 when there is none. */
    private Ride ride(Exchange ex) {
        User u = ex.auth();
        Ride ride = backend.rides.get(ex.param("request_id"));
        if (ride == null || !ride.userId.equals(u.id)) {
            throw new Exchange.Fail(422, Exchange.message("Unknown ride request."));
        }
        return ride;
    }

    /** The customer's fare; 422 when it is not a number or below the estimate's minimum. */
    private double fare(String text) {
        double fare;
        try {
            fare = Double.parseDouble(text.trim().replace(",", "."));
        } catch (NumberFormatException e) {
            throw new Exchange.Fail(422, Exchange.message("Please enter a valid fare."));
        }
        if (fare < estimate.get("min_fare").getAsDouble()) {
            throw new Exchange.Fail(422, Exchange.message("The fare is below the minimum fare."));
        }
        return fare;
    }

    /** Each seeded driver offers the customer's fare plus its own markup. */
    private void makeOffers(Ride ride) {
        for (JsonElement d : drivers) {
            JsonObject driver = d.getAsJsonObject();
            JsonObject offer = new JsonObject();
            offer.addProperty("id", String.valueOf(++offerCount));
            offer.addProperty("request_id", ride.id);
            offer.addProperty("provider_id", driver.get("id").getAsString());
            offer.addProperty("name", driver.get("first_name").getAsString() + " " + driver.get("last_name").getAsString());
            for (String key : new String[]{"rating", "orders_count", "vehicle_name", "vehicle_number",
                    "pickup_duration", "pickup_distance"}) {
                offer.add(key, driver.get(key));
            }
            offer.addProperty("is_free", false);
            double price = Math.round(ride.fare * (1 + driver.get("markup").getAsDouble()) * 100) / 100.0;
            offer.addProperty("offer_price", String.valueOf(price));
            ride.offers.put(offer.get("id").getAsString(), offer);
            ride.unsent.add(offer);
        }
    }

    /** The ride's status and fare with the offers not sent yet (now counted as sent) and its driver. */
    private JsonObject status(Ride ride) {
        JsonObject body = new JsonObject();
        body.addProperty("status", ride.status);
        body.addProperty("fare", String.valueOf(ride.fare));
        JsonArray offers = new JsonArray();
        ride.unsent.forEach(offers::add);
        ride.unsent.clear();
        body.add("offers", offers);
        if (ride.acceptedOffer != null) {
            body.add("provider", ride.acceptedOffer);
        }
        return body;
    }
}
