// Part of the stand-in for the ride service's server: the documents a user has uploaded (through
// AuthRoutes' upload), as the documents list of the app shows them.
package com.jalviren.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

public class DocumentRoutes {
    /** Years a document of a type stays valid after its upload; types not listed do not expire. */
    private static final Map<String, Integer> VALID_YEARS = Map.of("Driving licence", 5);

    private final Backend backend;

    private DocumentRoutes(Backend backend) {
        this.backend = backend;
    }

    public static void register(Backend backend) {
        backend.route("/api/user/fetchdocs", new DocumentRoutes(backend)::uploaded);
    }

    /**
     * GET -> {"documents":[{"name","type","url","status","expiry_date","expiry_days_left"}, ...]};
     * url points at /storage/ on the host the request came to; the expiry fields are null for
     * documents that do not expire.
     */
    private void uploaded(Exchange ex) throws IOException {
        User u = ex.auth();
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> d : u.documents.entrySet()) {
            String name = backend.documentTypes.get(d.getKey());
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("type", "Required document");
            o.addProperty("url", "http://" + ex.header("Host") + "/storage/" + d.getValue());
            o.addProperty("status", "ACTIVE");
            Integer years = VALID_YEARS.get(name);
            LocalDate uploaded = u.documentDates.get(d.getKey());
            if (years != null && uploaded != null) {
                LocalDate expiry = uploaded.plusYears(years);
                o.addProperty("expiry_date", expiry.toString());
                o.addProperty("expiry_days_left", ChronoUnit.DAYS.between(LocalDate.now(), expiry) + " days left");
            }
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("documents", list);
        ex.json(200, body);
    }
}
