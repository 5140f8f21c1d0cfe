/*
 * One id, key and value entry of the constants list, filled by Gson and exposed through getters
 * only.
 */
package com.jalviren.customer.Models;

/** One app setting from the server. */
public class ConstData {
    private int id;
    private String key;
    private String value;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
