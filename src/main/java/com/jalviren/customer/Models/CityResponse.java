/*
 * Gson answer of GET api/user/city; only its verification flag is read.
 */
package com.jalviren.customer.Models;

public class CityResponse {
    private boolean verification;

    public boolean isVerification() {
        return verification;
    }
}
