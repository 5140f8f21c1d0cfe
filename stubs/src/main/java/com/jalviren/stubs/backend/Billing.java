// Stands in for the payment providers (card charges, gateway payments, subscription purchases):
// every charge goes through one Billing. The default declines (unpaid); a test may set
// Backend.billing to its own implementation that answers paid.
package com.jalviren.stubs.backend;

public interface Billing {
    Billing DECLINE = (userId, amount, what) -> false;

    /** Returns true when the charge is paid. */
    boolean charge(String userId, double amount, String what);
}
