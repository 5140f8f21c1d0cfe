/*
 * Gives fixed and random values for filling the sign-up form: each read of phone or randomEmail
 * and each generate call makes a new random value.
 */
package com.jalviren.customer.Constants

import kotlin.random.Random

/**
 * Test data that fills the sign-up form when the app_auth_preset switch is on.
 */
object AuthPreset {
    /**
     * nextInt's upper bound is exclusive, so this always has seven digits after "555", for example
     * "5551234567".
     */
    val phone: String
        get() = "555" + Random.nextInt(1000000, 9999999)

    val name: String = "Test"

    val randomEmail: String
        get() = "user" + Random.nextInt(100000, 999999) + "@example.com"

    val password: String = "secret123"

    val vehicleModel: String = "Sedan"

    fun generateRandomLicensePlate(): String {
        // Three random capital letters and a four-digit number, for example "KQZ-4821".
        val letters = (1..3).map { ('A'..'Z').random() }.joinToString("")
        return letters + "-" + Random.nextInt(1000, 9999)
    }

    fun generateRandomAddress(): String {
        return "${Random.nextInt(1, 999)} Main Street"
    }
}
