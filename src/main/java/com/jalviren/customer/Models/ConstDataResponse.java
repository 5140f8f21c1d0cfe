/*
 * Gson wrapper of GET api/user/constants; data stays null when the body lacks it.
 */
package com.jalviren.customer.Models;

import java.util.List;

public class ConstDataResponse {
    private List<ConstData> data;

    public List<ConstData> getData() {
        return data;
    }
}
