package com.jalviren.customer.Models;

/** A save or payment answer: error true when the server did not take it, with its message. */
public class Errorresponse {
    private boolean error;
    private String message;

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
