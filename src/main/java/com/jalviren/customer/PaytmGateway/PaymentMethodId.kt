/*
 * Fixed set of payment method identifiers, one enum constant per method.
 */
package com.jalviren.customer.PaytmGateway

enum class PaymentMethodId {
    Stripe,
    PayPal,
    Flutterwave,
    UPIPayments,
    Razorpay,
    MercadoPago,
    MTNMobileMoney,
    Araka,
    Paydunya,
    PayU,
    STCPay,
    PayMob,
    Mlajan
}
