package com.jalviren.customer.Models;

/** A save answer: error true when the server did not take it. */
public class Errorresponse {
    private boolean error;

    public boolean isError() {
        return error;
    }
}
