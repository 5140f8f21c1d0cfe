/*
 * Gson-mapped reply that holds a status code, a message and one bank account.
 */
package com.jalviren.customer.Models.manage_bank_acc_model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BankAccountResponse {
    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    /**
     * Filled from the JSON key "data", not "bankaccount", and stays null when that key is missing.
     */
    @SerializedName("data")
    @Expose
    var bankaccount: BankAccount? = null


}
