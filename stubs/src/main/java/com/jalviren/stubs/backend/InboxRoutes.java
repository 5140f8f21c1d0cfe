// Part of the stand-in for the ride service's server: the FAQs (from faqs.json) and each user's
// notifications (seeded from notifications.json the first time they are listed).
package com.jalviren.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class InboxRoutes {
    private final Backend backend;
    private final JsonArray welcomeNotifications;

    private InboxRoutes(Backend backend) {
        this.backend = backend;
        welcomeNotifications = load("/backend/notifications.json");
    }

    public static void register(Backend backend) {
        InboxRoutes r = new InboxRoutes(backend);
        for (JsonElement faq : load("/backend/faqs.json")) backend.faqs.add(faq.getAsJsonObject());
        backend.route("/api/user/faqs", r::faqs);
        backend.route("/api/user/notifications", r::notifications);
    }

    /** GET -> {"data":[{"question":"..","answer":".."}, ...],"message":""} */
    private void faqs(Exchange ex) throws IOException {
        ex.auth();
        JsonObject body = new JsonObject();
        JsonArray data = new JsonArray();
        backend.faqs.forEach(data::add);
        body.add("data", data);
        body.addProperty("message", "");
        ex.json(200, body);
    }

    /**
     * GET -> {"status":"success","notifications":[{"id":1,"title":"..","message":".."}, ...]};
     * DELETE ?id= -> drops that one, or all of them when id is empty.
     */
    private void notifications(Exchange ex) throws IOException {
        User u = ex.auth();
        if (u.notifications == null) {
            u.notifications = new ArrayList<>();
            for (JsonElement n : welcomeNotifications) u.notifications.add(n.getAsJsonObject().deepCopy());
        }
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        if (ex.method().equals("DELETE")) {
            String id = ex.param("id").trim();
            u.notifications.removeIf(n -> id.isEmpty() || n.get("id").getAsString().equals(id));
            body.addProperty("message", "Notification deleted");
        } else {
            JsonArray list = new JsonArray();
            u.notifications.forEach(list::add);
            body.add("notifications", list);
        }
        ex.json(200, body);
    }

    private static JsonArray load(String resource) {
        try (InputStream in = InboxRoutes.class.getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
