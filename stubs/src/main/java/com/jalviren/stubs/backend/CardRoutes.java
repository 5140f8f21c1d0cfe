// Part of the stand-in for the ride service's server: the user's payment cards (list, add,
// delete, default). Adding a card stores it and charges nothing.
package com.jalviren.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

public class CardRoutes {
    private int lastId;

    public static void register(Backend backend) {
        CardRoutes r = new CardRoutes();
        backend.route("/api/user/card", r::cards);
        backend.route("/api/user/card/destory", r::delete);
        backend.route("/api/user/card/set-default", r::setDefault);
    }

    /** GET -> [{card_id, brand, last_four, is_default}]; POST {number, exp_month, exp_year, cvc} adds a card. */
    private void cards(Exchange ex) throws IOException {
        User u = ex.auth();
        if (ex.method().equals("POST")) {
            String number = ex.param("number").replaceAll("[\\s-]", "");
            if (!number.matches("\\d{12,19}") || !ex.param("exp_month").matches("\\d{1,2}")
                    || !ex.param("exp_year").matches("\\d{2,4}") || !ex.param("cvc").matches("\\d{3,4}")) {
                throw new Exchange.Fail(422, Exchange.message("The card details are not valid."));
            }
            Card card = new Card("card_" + (++lastId), brand(number), number.substring(number.length() - 4));
            card.isDefault = u.cards.isEmpty();
            u.cards.add(card);
            JsonObject body = card.json();
            body.addProperty("message", "Card added");
            ex.json(200, body);
            return;
        }
        JsonArray list = new JsonArray();
        for (Card c : u.cards) list.add(c.json());
        ex.json(200, list);
    }

    /** POST {card_id, _method:"DELETE"} */
    private void delete(Exchange ex) throws IOException {
        User u = ex.auth();
        u.cards.remove(find(u, ex.param("card_id")));
        ex.json(200, Exchange.message("Card deleted"));
    }

    /** POST {card_id} */
    private void setDefault(Exchange ex) throws IOException {
        User u = ex.auth();
        Card card = find(u, ex.param("card_id"));
        for (Card c : u.cards) c.isDefault = c == card;
        ex.json(200, Exchange.message("Default card changed"));
    }

    private static Card find(User u, String id) {
        for (Card c : u.cards) {
            if (c.id.equals(id)) return c;
        }
        throw new Exchange.Fail(422, Exchange.message("Card not found."));
    }

    private static String brand(String number) {
        if (number.startsWith("34") || number.startsWith("37")) return "American Express";
        if (number.startsWith("4")) return "Visa";
        int two = Integer.parseInt(number.substring(0, 2)), four = Integer.parseInt(number.substring(0, 4));
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MasterCard";
        return "Card";
    }
}
