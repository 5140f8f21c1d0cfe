// Stands in for a payment card saved on the ride service's server (part of a User's state): only
// the brand and last four digits are kept.
package com.jalviren.stubs.backend;

import com.google.gson.JsonObject;

public class Card {
    public final String id, brand, lastFour;
    public boolean isDefault;

    public Card(String id, String brand, String lastFour) {
        this.id = id;
        this.brand = brand;
        this.lastFour = lastFour;
    }

    /** The fields the app reads from the card list. */
    public JsonObject json() {
        JsonObject o = new JsonObject();
        o.addProperty("card_id", id);
        o.addProperty("brand", brand);
        o.addProperty("last_four", lastFour);
        o.addProperty("is_default", isDefault ? 1 : 0);
        return o;
    }
}
