// Part of the stand-in for the ride service's server: favourite and blocked drivers. The state is
// on the User (favouriteProviders, blockedProviders); a call with a provider_id toggles it.
package com.jalviren.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;

public class DriverRoutes {

    private DriverRoutes() {
    }

    public static void register(Backend backend) {
        DriverRoutes r = new DriverRoutes();
        backend.route("/api/user/favorite", r::favourite);
        backend.route("/api/user/block", r::block);
    }

    /** POST form provider_id: favourite the driver, or unfavourite one already favourite; no provider_id: the list. */
    private void favourite(Exchange ex) throws IOException {
        User u = ex.auth();
        if (ex.param("provider_id").trim().isEmpty()) {
            ex.json(200, list(ex.backend, u, u.favouriteProviders));
            return;
        }
        String id = providerId(ex);
        if (!u.favouriteProviders.remove(id)) u.favouriteProviders.add(id);
        ex.json(200, answer());
    }

    /** POST form provider_id, block_reason: block the driver, or unblock one already blocked; no provider_id: the list. */
    private void block(Exchange ex) throws IOException {
        User u = ex.auth();
        if (ex.param("provider_id").trim().isEmpty()) {
            ex.json(200, list(ex.backend, u, u.blockedProviders.keySet()));
            return;
        }
        String id = providerId(ex);
        if (u.blockedProviders.remove(id) == null) u.blockedProviders.put(id, ex.param("block_reason"));
        ex.json(200, answer());
    }

    /** A driver as the trips show it, with this user's favourite and block marks. */
    static JsonObject provider(Backend backend, User u, String id) {
        JsonObject o = backend.providers.get(id).deepCopy();
        o.addProperty("is_fav", u.favouriteProviders.contains(id) ? "1" : "0");
        o.addProperty("is_block", u.blockedProviders.containsKey(id) ? "1" : "0");
        o.addProperty("block_reason", u.blockedProviders.getOrDefault(id, ""));
        return o;
    }

    private static String providerId(Exchange ex) {
        String id = ex.param("provider_id").trim();
        if (!ex.backend.providers.containsKey(id)) throw new Exchange.Fail(422, Exchange.message("Unknown driver."));
        return id;
    }

    /** The listed drivers as ProviderResponse rows: {"id","user_id","provider_id","provider":{..}}. */
    private static JsonObject list(Backend backend, User u, Collection<String> ids) {
        JsonObject o = answer();
        JsonArray rows = o.getAsJsonArray("providers");
        for (String id : ids) {
            JsonObject row = new JsonObject();
            row.addProperty("id", rows.size() + 1);
            row.addProperty("user_id", Integer.parseInt(u.id));
            row.addProperty("provider_id", Integer.parseInt(id));
            row.add("provider", provider(backend, u, id));
            rows.add(row);
        }
        return o;
    }

    /** The app's ProviderResponse: {"success":true,"error":"","providers":[]}. */
    private static JsonObject answer() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("error", "");
        o.add("providers", new JsonArray());
        return o;
    }
}
