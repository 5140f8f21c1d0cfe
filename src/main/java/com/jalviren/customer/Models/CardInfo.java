/*
 * Holds the card picked for a payment as plain strings. Being Serializable, the whole object can
 * be put into an Intent extra or a Bundle.
 */
package com.jalviren.customer.Models;

import java.io.Serializable;

/** A card chosen for a payment; lastFour "CASH" stands for cash. */
public class CardInfo implements Serializable {
    private String cardId;
    private String cardType;
    private String lastFour;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    /**
     * The value read back by getLastFour may be real card digits or the cash marker.
     */
    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }
}
