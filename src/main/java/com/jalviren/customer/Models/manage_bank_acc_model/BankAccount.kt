/*
 * Gson model of one bank account, with each property bound to its snake_case JSON key. Expose
 * keeps the properties included even when Gson is built to skip fields without that annotation.
 * Every property is nullable and starts as null.
 */
package com.jalviren.customer.Models.manage_bank_acc_model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BankAccount {
    @SerializedName("bank_name")
    @Expose
    var bankName: String? = null

    @SerializedName("ifsc_code")
    @Expose
    var IFSCCode: String? = null

    @SerializedName("account_number")
    @Expose
    var accountNumber: String? = null

    @SerializedName("account_name")
    @Expose
    var accountName: String? = null

    @SerializedName("account_type")
    @Expose
    var accountType: String? = null
}
