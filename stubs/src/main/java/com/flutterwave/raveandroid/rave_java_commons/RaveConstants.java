// Stand-in for Flutterwave Rave's RaveConstants (com.flutterwave.raveandroid.rave_java_commons),
// which no registry serves: the request code of the payment screen and the key of its answer.
package com.flutterwave.raveandroid.rave_java_commons;

public class RaveConstants {
    /** The request code the payment screen is started with. */
    public static final int RAVE_REQUEST_CODE = 4199;
    /** Extra of the result Intent holding the payment answer as a JSON string. */
    public static final String response = "response";
}
