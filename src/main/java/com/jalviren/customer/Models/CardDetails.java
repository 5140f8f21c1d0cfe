/*
 * Gson model of a saved card whose fields are bound to the server's snake_case keys. selected has
 * no SerializedName and is set locally through setSelected.
 */
package com.jalviren.customer.Models;

import com.google.gson.annotations.SerializedName;

/** One saved card of the card list (GET /api/user/card). */
public class CardDetails {
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("is_default")
    private String isDefault;
    @SerializedName("brand")
    private String brand;
    @SerializedName("last_four")
    private String lastFour;
    private String selected;

    public String getBrand() {
        return brand;
    }

    public String getLastFour() {
        return lastFour;
    }

    /** True when is_default is "1". */
    public boolean isDefault() {
        // Trimming means " 1 " also counts as default, while null, "0", "true" or any other text
        // give false.
        return "1".equals(isDefault == null ? null : isDefault.trim());
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "CardDetails{card_id=" + cardId + ", brand=" + brand + ", last_four=" + lastFour
                + ", is_default=" + isDefault + ", selected=" + selected + "}";
    }
}
